/*
 * Copies and compares arrays of filter groups. cloneFilterGroup builds fresh group and filter
 * objects, so changing a copy's checked state leaves the source untouched, and isFilterGroupEquals
 * checks two arrays position by position.
 */
package ru.sylalio.library.utils;

import ru.sylalio.library.model.native_classes.filter.Filter;
import ru.sylalio.library.model.native_classes.filter.FilterGroup;

public class FilterUtils {
	/**
	 * Copies name, code, opened state and each filter's name, translated name and checked flag;
	 * the filter count comes from size().
	 */
	public static FilterGroup[] cloneFilterGroup(FilterGroup[] filterGroups) {
		FilterGroup[] newFilterGroups = new FilterGroup[filterGroups.length];

		for (int i = 0; i < filterGroups.length; i++) {
			FilterGroup group = new FilterGroup(filterGroups[i].getName(), filterGroups[i].getCode(), filterGroups[i].isOpened());

			Filter[] filters = new Filter[filterGroups[i].size()];
			for (int j = 0; j < filterGroups[i].size(); j++) {
				Filter filter = new Filter(filterGroups[i].getFilters()[j].getName(), filterGroups[i].getFilters()[j].getNameTrans(), filterGroups[i].getFilters()[j].isChecked());
				filters[j] = filter;
			}
			group.setFilters(filters);

			newFilterGroups[i] = group;
		}

		return newFilterGroups;
	}

	/**
	 * Only group names, group sizes and per-position checked flags are compared; codes, opened
	 * state and filter names are ignored. A null argument, including both null, gives false.
	 */
	public static boolean isFilterGroupEquals(FilterGroup[] filterGroups1, FilterGroup[] filterGroups2) {
		if(filterGroups1 == null || filterGroups2 == null) {
			return false;
		}

		if(filterGroups1.length != filterGroups2.length) {
			return false;
		}

		for(int i = 0; i < filterGroups1.length; i++) {
			if(!filterGroups1[i].getName().equals(filterGroups2[i].getName())) {
				return false;
			}

			if(filterGroups1[i].size() != filterGroups2[i].size()) {
				return false;
			}

			for(int j = 0; j < filterGroups1[i].size(); j++) {
				if(filterGroups1[i].getFilters()[j].isChecked() != filterGroups2[i].getFilters()[j].isChecked()) {
					return false;
				}
			}
		}

		return true;
	}
}
