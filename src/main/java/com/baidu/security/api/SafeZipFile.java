/*
 * Scans a ZIP file on disk and reports it invalid if any non-directory entry name contains "../".
 * The constructor stores the absolute path, and isZipFileValid streams through every entry via the
 * private check, returning false on the first such name or on any read error.
 */
package com.baidu.security.api;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SafeZipFile {
	private String filePath = null;

	public SafeZipFile(File srcFile) {
		filePath = srcFile.getAbsolutePath();
	}

	public boolean isZipFileValid() {
		return zipFileCheck();
	}

	private boolean zipFileCheck() {
		boolean result = true;
		// An empty stored path counts as invalid without opening anything.
		if (TextUtils.isEmpty(filePath)) {
			result = false;
		} else {
			File srcFile = new File(filePath);
			StringBuilder entryNameBuilder = new StringBuilder();
			FileInputStream fis = null;
			ZipInputStream zis = null;
			try {
				fis = new FileInputStream(srcFile);
				zis = new ZipInputStream(new BufferedInputStream(fis));
				ZipEntry zipEntry = null;
				while ((zipEntry = zis.getNextEntry()) != null) {
					// Directory entries are skipped, so only file entry names are tested.
					if (zipEntry.isDirectory()) {
						continue;
					} else if (zipEntry.getName().contains("../")) {
						// illegal archive entry
						result = false;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A missing, unreadable or malformed archive is reported as invalid rather than
				// thrown.
				result = false;
			} finally {
				try {
					if (zis != null)
						zis.close();
					if (fis != null)
						fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
