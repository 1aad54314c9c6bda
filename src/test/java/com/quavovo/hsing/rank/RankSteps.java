package com.quavovo.hsing.rank;

import android.view.View;
import android.view.ViewGroup;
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
		collect(root, id, out);
		return out;
	}

	/** True when a visible view on the screen shows the text. */
	static boolean shows(AppHost host, String text) {
		return host.screen() != null && shows(host.screen(), text);
	}

	private static boolean shows(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** The texts of the toasts shown so far, newest last. */
	static List<String> toasts() {
		List<String> out = new ArrayList<>();
		for (android.widget.Toast t : org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts()) {
			StringBuilder sb = new StringBuilder();
			texts(t.getView(), sb);
			out.add(sb.toString());
		}
		return out;
	}

	private static void texts(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append(((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	private static void collect(View v, int id, List<String> out) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
		}
	}
}
