package com.qihoo.magic.floatwin.view.bigwindow.toppage;

/**
 * Gives the top edge (px) of the float page's content.
 */
interface MainLayoutProvider {
    int getMainLayoutTop();
}
