/*
 * Orders SortModel items by their sort letters, with "@" first, "#" last, and everything else by
 * String.compareTo.
 */
package com.y2w.uikit.utils.pinyinutils;

import java.util.Comparator;

/**
 * 名称正序排序，@放在最前面，#放在最后面
 */
public class PinyinComparator implements Comparator<SortModel> {

	/**
	 * Equal letters return 0 before the special checks, so two "@" items tie. getSortLetters must
	 * not return null for o1; "@" against "#" gives -1.
	 */
	@Override
	public int compare(SortModel o1, SortModel o2) {
		//@放在最前面，#放在最后面
		if(o1.getSortLetters().equals(o2.getSortLetters())){
			return 0;
		}else if("@".equals(o1.getSortLetters())||"#".equals(o2.getSortLetters())){
			return -1;
		}else if("#".equals(o1.getSortLetters())||"@".equals(o2.getSortLetters())){
			return 1;
		}else{
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
	}

}
