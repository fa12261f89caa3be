package com.belberix.days.token;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Metadata of a remote file or folder.
 */
public final class FileListResult {

	public final String path;
	public final boolean isDir;
	/** Entries of a folder; null when the reply lists none. */
	public final List<FileListResult> contents;

	FileListResult(JSONObject json) {
		path = json.optString("path", null);
		isDir = json.optBoolean("is_dir");
		JSONArray entries = json.optJSONArray("contents");
		if (entries == null) {
			contents = null;
		} else {
			contents = new ArrayList<FileListResult>();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.optJSONObject(i);
				if (entry != null) {
					contents.add(new FileListResult(entry));
				}
			}
		}
	}

	/** The last part of the path. */
	public String getName() {
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}
}
