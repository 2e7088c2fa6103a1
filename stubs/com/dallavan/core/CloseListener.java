// Stand-in for the maker's ad library's CloseListener: told when the more-apps dialog is closed.
package com.dallavan.core;

public interface CloseListener {
    void onClose();
}
