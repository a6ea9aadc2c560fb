/*
 * Orders FileItem objects for a file list by one of four keys chosen with setSortType; the default
 * key is name. compare casts both arguments to FileItem, passes them to the helper for the current
 * key, and then negates the result for the name and type keys, whose helpers compare in reverse
 * order. With setRootDirFirst(true), each helper first asks compareRootDir whether exactly one
 * item is a quick dir, and if so that answer wins. Names and extensions are lower-cased and then
 * ordered by a Collator for Locale.CHINA, which the constructor builds once.
 */
package com.lenovo.common.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class FileComparator implements Comparator<Object> {
	public enum SortType {
		fileCom_name, fileCom_size, fileCom_time, fileCom_type
	};
	private SortType m_sortType = SortType.fileCom_name;
	private boolean m_rootDirFirst = false;
	/**
	 * compareNames and compareByType lower-case both strings before using this collator, so case
	 * alone never decides the order.
	 */
	private Collator cmp;

	public void setRootPath(String rootPath) {
	}

	public void setSortType(SortType sortType) {
		m_sortType = sortType;
	}

	public void setAscending(boolean ascending) {
	}

	public void setRootDirFirst(boolean rootFirst) {
		m_rootDirFirst = rootFirst;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Any argument that is not a FileItem throws ClassCastException here, so this comparator
		// can only sort collections of FileItem.
		FileItem listItem1 = (FileItem) o1;
		FileItem listItem2 = (FileItem) o2;
		int result = 0;
		switch (m_sortType) {
		case fileCom_name:
			result = compareByName(listItem1, listItem2);
			break;
		case fileCom_size:
			result = compareBySize(listItem1, listItem2);
			break;
		case fileCom_time:
			result = compareByTime(listItem1, listItem2);
			break;
		case fileCom_type:
			result = compareByType(listItem1, listItem2);
			break;
		}

		// The name and type helpers return the reverse of the wanted order, and flipping the sign
		// here turns it around. For example, compareNames("b", "a") returns cmp.compare("a", "b")
		// < 0, which becomes > 0, so "a" sorts before "b". A directory result of 1 becomes -1, so
		// directories come first. Size and time results are used as they are.
		if(m_sortType==m_sortType.fileCom_name||m_sortType==m_sortType.fileCom_type)
		{
			result*=-1;
		}
		
		return result;
	}

	public FileComparator() {
		cmp = Collator.getInstance(Locale.CHINA);
	}

	private int compareNames(FileItem listItem1, FileItem listItem2) {
		String str1 = listItem1.getText();
		String str2 = listItem2.getText();
		
		String str1low = str1.toLowerCase();
		String str2low = str2.toLowerCase();
		return cmp.compare(str2low, str1low);
	}

	private int compareRootDir(FileItem listItem1, FileItem listItem2) {
		// The value 100 is a marker meaning neither item is a quick dir, and the caller then falls
		// through to its own key. Two quick dirs give 0, and a mixed pair gives +1 or -1 depending
		// on the sort type.
		int result = 100;
		boolean bIsQuickDir1 = listItem1.isQuickDir();
		boolean bIsQuickDir2 = listItem2.isQuickDir();
		if (bIsQuickDir1 == bIsQuickDir2) {
			if (bIsQuickDir1)
				result = 0;
			else
				result = 100;
		} else {
			// The signs are chosen so that a quick dir always sorts first. Name and type return 1
			// when the first item is the quick dir, and compare negates that to -1. Size and time
			// return -1 directly.
			switch (m_sortType) {
			case fileCom_name:
				if (bIsQuickDir1)
					result = 1;
				else
					result = -1;
				break;
			case fileCom_size:
				if (bIsQuickDir1)
					result = -1;
				else
					result = 1;
				break;
			case fileCom_time:
				if (bIsQuickDir1)
					result = -1;
				else
					result = 1;
				break;
			case fileCom_type:
				if (bIsQuickDir1)
					result = 1;
				else
					result = -1;
				break;
			}
		}
		return result;
	}

	private int compareByName(FileItem listItem1, FileItem listItem2) {
		int result = 0;
		if (m_rootDirFirst) {
			result = compareRootDir(listItem1, listItem2);
			if (result != 100)
				return result;
		}
		boolean bIsDir1 = listItem1.isDir();
		boolean bIsDir2 = listItem2.isDir();
		// Only two directories, or two files, are ordered by name. A directory compared with a
		// file returns 1 when the first item is the directory, and the negation in compare turns
		// this into directories first.
		if (bIsDir1 == bIsDir2) {
			result = compareNames(listItem1, listItem2);
		} else {
			if (bIsDir1)
				result = 1;
			else
				result = -1;
		}
		return result;
	}

	private int compareBySize(FileItem listItem1, FileItem listItem2) {
		int result = 0;
		if (m_rootDirFirst) {
			result = compareRootDir(listItem1, listItem2);
			if (result != 100)
				return result;
		}
		long filesize1 = listItem1.getSize();
		long filesize2 = listItem2.getSize();
		// A larger size returns -1, so sizes sort largest first. Equal sizes return 0 with no
		// further tie-break.
		if (filesize1 > filesize2) {
			result = -1;
		} else if (filesize1 < filesize2) {
			result = 1;
		} else {
			result = 0;
		}
		return result;
	}

	private int compareByTime(FileItem listItem1, FileItem listItem2) {
		int result = 0;
		if (m_rootDirFirst) {
			result = compareRootDir(listItem1, listItem2);
			if (result != 100)
				return result;
		}
		long filetime1 = listItem1.getTime();
		long filetime2 = listItem2.getTime();
		// A larger time value returns -1, so the highest value from getTime sorts first. Equal
		// values return 0 with no tie-break.
		if (filetime1 > filetime2) {
			result = -1;
		} else if (filetime1 < filetime2) {
			result = 1;
		} else {
			result = 0;
		}
		return result;
	}

	private int compareByType(FileItem listItem1, FileItem listItem2) {
		int result = -1;

		if (m_rootDirFirst) {
			result = compareRootDir(listItem1, listItem2);
			if (result != 100)
				return result;
		}

		boolean bIsDir1 = listItem1.isDir();
		boolean bIsDir2 = listItem2.isDir();
		if (bIsDir1 && bIsDir2) {
			result = compareNames(listItem1, listItem2);
		} else if (!bIsDir1 && !bIsDir2) {
			String name1 = listItem1.getText();
			String name2 = listItem2.getText();

			// After the negation in compare, a file with no extension sorts after any file that
			// has one. Two files without an extension are ordered by name, as are files with the
			// same extension ignoring case; otherwise the extension decides. For example, "b.doc"
			// comes before "a.txt" because "doc" precedes "txt".
			String extension1 = FileUtils.getExtension(name1);
			String extension2 = FileUtils.getExtension(name2);
			if (extension1 == null && extension2 != null) {
				result = -1;
			} else if (extension1 != null && extension2 == null) {
				result = 1;
			} else if (extension1 == null && extension2 == null) {
				result = cmp.compare(name2.toLowerCase(), name1.toLowerCase());
			} else if (extension1.equalsIgnoreCase(extension2)) {
				result = cmp.compare(name2.toLowerCase(), name1.toLowerCase());
			} else {
				result = cmp.compare(extension2.toLowerCase(), extension1.toLowerCase());
			}
		} else {
			if (bIsDir1)
				result = 1;
			else
				result = -1;
		}
		return result;
	}
}
