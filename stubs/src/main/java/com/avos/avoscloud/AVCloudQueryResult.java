package com.avos.avoscloud;

import java.util.List;

/** Stand-in for the LeanCloud SDK's AVCloudQueryResult: the rows a CQL query found. */
public class AVCloudQueryResult {
	private final List<? extends AVObject> results;

	AVCloudQueryResult(List<? extends AVObject> results) {
		this.results = results;
	}

	public List<? extends AVObject> getResults() {
		return results;
	}
}
