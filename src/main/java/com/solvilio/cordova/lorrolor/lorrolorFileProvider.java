/*
 * Adds nothing to FileProvider; it is a separate class in this plugin's package.
 */
package com.solvilio.cordova.lorrolor;

import android.support.v4.content.FileProvider;

public class lorrolorFileProvider extends FileProvider {

}
