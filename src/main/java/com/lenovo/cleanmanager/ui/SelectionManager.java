/*
 * Tracks which Checkable rows are checked, and keeps the select-all box showing whether every row
 * is. Toggling the box sets every row first, then notifies the listener. setItems rebuilds the set
 * from the rows' own state. setItemChecked does not touch the box, so a change to a single row
 * shows in the box only after updateCounts runs.
 */
package com.lenovo.cleanmanager.ui;

import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps the set of checked items of a list in step with its select-all box. Checking the box
 * checks every item and tells the listener; updateCounts re-syncs the box without telling it.
 */
public class SelectionManager {

	public interface SelectionListener {
		void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
	}

	public class Selection {
		public int getCount() {
			return checkedItems.size();
		}

		public void clear() {
			for (Checkable item : checkedItems) {
				item.setChecked(false);
			}
			// The box always ends unchecked here: the set is now empty, and updateCounts rules out
			// the empty-list case where the sizes would match.
			checkedItems.clear();
			updateCounts();
		}
	}

	private final CheckBox selectAll;
	private List<? extends Checkable> items;
	/**
	 * Membership is by identity, so two rows that are equal by equals() are still tracked
	 * separately.
	 */
	private final Set<Checkable> checkedItems = Collections
			.newSetFromMap(new IdentityHashMap<Checkable, Boolean>());
	private final Selection selection = new Selection();
	private SelectionListener listener;
	private boolean syncing = false;

	public SelectionManager(CheckBox selectAll, List<? extends Checkable> items) {
		this.selectAll = selectAll;
		setItems(items);
		selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// syncing is set while updateCounts changes the box. Without this check, a resync
				// would check or uncheck every row.
				if (syncing) {
					return;
				}
				for (Checkable item : SelectionManager.this.items) {
					setItemChecked(item, isChecked);
				}
				if (listener != null) {
					listener.onCheckedChanged(buttonView, isChecked);
				}
			}
		});
	}

	public Selection getSelection() {
		return selection;
	}

	public void setItems(List<? extends Checkable> items) {
		this.items = items;
		checkedItems.clear();
		for (Checkable item : items) {
			if (item.isChecked()) {
				checkedItems.add(item);
			}
		}
		updateCounts();
	}

	public void setSelectionListener(SelectionListener listener) {
		this.listener = listener;
	}

	public void setItemChecked(Checkable item, boolean checked) {
		item.setChecked(checked);
		if (checked) {
			checkedItems.add(item);
		} else {
			checkedItems.remove(item);
		}
	}

	public void updateCounts() {
		syncing = true;
		// The box is checked only when the list is non-empty and every row is in the set. For
		// example, 3 of 3 checks it, while 2 of 3 or 0 of 0 leaves it unchecked.
		selectAll.setChecked(!items.isEmpty() && checkedItems.size() == items.size());
		syncing = false;
	}
}
