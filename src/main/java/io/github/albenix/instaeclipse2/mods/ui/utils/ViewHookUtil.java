/*
 * Holds an empty class that declares no fields or methods.
 */
package io.github.albenix.instaeclipse2.mods.ui.utils;

public class ViewHookUtil {
}
