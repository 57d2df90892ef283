package com.fennevex.njct.utils;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * A picker: a dialog with a title and the names of the items. A tap selects the item, tells the
 * listener and closes the dialog.
 */
public class ListViewDialog {

    public interface OnItemSelectListener {
        void onItemSelected(FillComboBean fillComboBean);
    }

    private final Context context;
    private final String title;
    private final ArrayList<FillComboBean> items;
    private OnItemSelectListener onItemSelectListener;
    private int selectedPosition = -1;

    public ListViewDialog(Context context, String title, ArrayList<FillComboBean> items) {
        this.context = context;
        this.title = title;
        this.items = items;
    }

    public void setOnItemSelectListener(OnItemSelectListener onItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener;
    }

    public void show() {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).getName();
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(names, selectedPosition, (dialog, which) -> {
                    setSelectedItemPosition(items.get(which));
                    dialog.dismiss();
                })
                .show();
    }

    /** Marks the item as selected and tells the listener. */
    public void setSelectedItemPosition(FillComboBean item) {
        selectedPosition = items.indexOf(item);
        if (onItemSelectListener != null) {
            onItemSelectListener.onItemSelected(item);
        }
    }

    public void clearSelection() {
        selectedPosition = -1;
    }
}
