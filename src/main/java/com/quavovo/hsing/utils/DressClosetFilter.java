/*
 * Narrows a clothes list down to the items the user owns and orders them, and separately builds
 * the list of items the current user is wearing. keepCompoundable reads the owned-dress map from
 * AvatarManager, copies its ownership fields onto each matching Clothes object, and rebuilds the
 * list newest first. firstItemOnly resolves the user's dress ids to Clothes objects for the user's
 * gender.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ClothesSelector;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.model.MyOwnDress;
import com.quavovo.hsing.views.ClothesGridView;

import java.util.ArrayList;
import java.util.HashMap;

public class DressClosetFilter extends ClothesSelector {

	public DressClosetFilter(int clothesType) {
		super(clothesType);
	}

	@Override
	public boolean applySelection(ClothesGridView grid, int position) {
		// Passes the request to the grid, always asking for the selected state, and returns the
		// grid's result unchanged.
		return grid.setItemSelected(position, true);
	}

	@Override
	public void keepCompoundable(ArrayList<Clothes> clothes) {
		if (clothes.isEmpty()) {
			return;
		}

		ArrayList<Clothes> ownClothes = new ArrayList<Clothes>();

		// When the map is null, ownClothes stays empty, so the caller's list ends up cleared.
		HashMap<Integer, MyOwnDress> myDresses = AvatarManager.getMyDresses();
		if (myDresses != null) {
			for (Clothes cloth : clothes) {
				MyOwnDress myOwnDress = myDresses.get(cloth.id);
				if (myOwnDress != null) {
					cloth.leftTime = myOwnDress.mLeftTime;
					cloth.isNew = myOwnDress.mIsNew;
					cloth.updateTime = myOwnDress.mUpdateTime;

					ownClothes.add(cloth);

					// The stored per-item time only moves forward. It is written only when the
					// owned dress's update time is greater, and 0 is used when nothing is stored.
					long dressLastupdateTime = AppPreferences.getInstance().getLong(
							"key_avatar_my_closet_dress_new_time" + cloth.id, 0L);
					if (dressLastupdateTime < myOwnDress.mUpdateTime) {
						AppPreferences.getInstance().putLong(
								"key_avatar_my_closet_dress_new_time" + cloth.id, myOwnDress.mUpdateTime);
					}
				}
			}
		}

		clothes.clear();
		int size = 0;
		int i = 0;
		// Insertion sort by updateTime, newest first. Each item goes before the first entry with a
		// smaller time, so items with equal times keep their input order. For example, times 5, 9,
		// 5 give [5], then [9, 5], then [9, 5, 5].
		for (Clothes cloth : ownClothes) {
			i = 0;
			size = clothes.size();
			for (; i < size; ++i) {
				if (cloth.updateTime > clothes.get(i).updateTime) break;
			}
			clothes.add(i, cloth);
		}
	}

	@Override
	public ArrayList<Clothes> firstItemOnly(ArrayList<Clothes> clothes) {
		ArrayList<Clothes> dresses = new ArrayList<Clothes>();

		AvatarUserInfo userInfo = AvatarManager.getUserInfo(HSingApplication.getInstance().getUid());
		ArrayList<Integer> list = userInfo.getDress();
		if (list != null) {
			for (int dressid : list) {
				Clothes itemClothes = AvatarManager.findClothes(userInfo.getGender(), dressid);
				if (itemClothes != null) {
					// A zero leftTime is filled in from the owned-dress entry when one exists.
					if (itemClothes.leftTime == 0) {
						HashMap<Integer, MyOwnDress> myDresses = AvatarManager.getMyDresses();
						MyOwnDress myDress = myDresses != null ? myDresses.get(itemClothes.id) : null;
						if (myDress != null) {
							itemClothes.leftTime = myDress.mLeftTime;
						}
					}
					dresses.add(itemClothes);
				}
			}
		}

		return dresses;
	}
}
