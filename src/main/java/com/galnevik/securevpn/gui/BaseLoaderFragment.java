package com.galnevik.securevpn.gui;

/**
 * Base of the screens that show data handed to them (the profile screen).
 */
public abstract class BaseLoaderFragment extends BaseFragment {
}
