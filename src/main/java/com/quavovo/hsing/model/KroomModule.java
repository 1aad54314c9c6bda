/*
 * Holds one titled module of KRoom entries for a list screen, with an id and a has-more flag. The
 * internal list instance is only cleared and refilled, never replaced, so a reference obtained
 * from getKroomList sees later updates.
 */
package com.quavovo.hsing.model;

import java.util.ArrayList;

/**
 * k歌房列表的module
 *
 */
public class KroomModule {
	private ArrayList<KRoom> kroomList = new ArrayList<KRoom> ();
	

	private boolean hasMore;
	private int moduleId;
	private String moduleName;

		
	public ArrayList<KRoom> getKroomList() {
		return kroomList;
	}
	
	
	public int getModuleId() {
		return moduleId;
	}
	
	
	public String getModuleName() {
		return moduleName;
	}
	
	
	public boolean isHasMore() {
		return hasMore;
	}

	public void setAllKroomList(ArrayList<KRoom> kroomList) {
		this.kroomList.clear();
		this.kroomList.addAll(kroomList);
	}
	
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	
	/**
	 * Non-empty input always leaves exactly three entries. Five rooms keep the first three, while
	 * one room gets two blank KRoom objects appended to the caller's own list before copying.
	 * Empty input leaves the current list untouched.
	 */
	public void setKroomList(ArrayList<KRoom> kroomList) {
		int size = kroomList.size();

		
		if (kroomList.isEmpty() == false) {
			// 重新赋值前先清除所有数据
			this.kroomList.clear();

			ArrayList<KRoom> list = new ArrayList<KRoom>();
			if(size>=3){
				for (int i = 0; i < 3; i++) {
					this.kroomList.add(kroomList.get(i));
				}
			}else {
				// 不足3个时用空KRoom补齐
				for (int i = 0; i < 3 - size; i++) {
					kroomList.add(new KRoom());
				}
				this.kroomList.addAll(kroomList);
			}
		}
		
		
	}
	
	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}
	
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

   
}
