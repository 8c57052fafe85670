package com.library.socialaccounts.services;

/**
 * Names each follow relation with a fixed int code from 1 to 7. fromCode maps a code back to its
 * constant.
 */
public enum RelationType {
	FOLLOWERS(1),
	FOLLOWING(2),
	NEW_FOLLOWERS(3),
	NEW_UNFOLLOWERS(4),
	THEY_NOT_FOLLOWING_BACK(5),
	IM_NOT_FOLLOWING_BACK(6),

	BLOCKED_ME(7);

	private int code;

	RelationType(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * Scans all values linearly and returns null for any other code, such as 0 or 8, so callers
	 * must check the result.
	 */
	public static RelationType fromCode(int code) {
		for (RelationType t : RelationType.values()) {
			if (t.getCode() == code) {
				return t;
			}
		}
		return null;
	}
}
