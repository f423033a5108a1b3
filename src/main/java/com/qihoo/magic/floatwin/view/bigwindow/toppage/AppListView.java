package com.qihoo.magic.floatwin.view.bigwindow.toppage;

import java.util.List;

import magic.AppItem;

/**
 * Receives the cells of the float page's app row.
 */
interface AppListView {
    void setItems(List<AppItem> items);
}
