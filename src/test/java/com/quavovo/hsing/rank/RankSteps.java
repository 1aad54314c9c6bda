package com.quavovo.hsing.rank;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.quavovo.hsing.AppHost;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The user's part in the rank tests: find a page of the screen and read the texts its rows show. */
final class RankSteps {
	private RankSteps() {}

	/** The first added fragment of a class (searched through child fragments) that matches. */
	static <T extends Fragment> T fragment(AppHost host, Class<T> cls, Predicate<T> match) {
		return find(((FragmentActivity) host.top()).getSupportFragmentManager(), cls, match);
	}

	static <T extends Fragment> T find(FragmentManager fm, Class<T> cls, Predicate<T> match) {
		for (Fragment f : fm.getFragments()) {
			if (cls.isInstance(f) && match.test(cls.cast(f))) return cls.cast(f);
			if (f.isAdded()) {
				T t = find(f.getChildFragmentManager(), cls, match);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** The texts of the visible views of an id under root, in screen order. */
	static List<String> texts(AppHost host, View root, String idName) {
		int id = host.top().getResources().getIdentifier(idName, "id", host.top().getPackageName());
		List<String> out = new ArrayList<>();
		for (View v : AppHost.views(root, new Predicate<View>() { @Override public boolean test(View v) { return v.getId() == id && v instanceof TextView; } })) out.add(((TextView) v).getText().toString());
		return out;
	}
}
