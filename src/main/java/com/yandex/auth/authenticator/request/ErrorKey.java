/*
 * Lookup key for error messages built from HTTP status, error code and an optional description.
 * Equality treats a null description on either side as matching any description. hashCode leaves
 * the description out, so keys that are equal under that rule fall into the same hash bucket.
 */
package com.yandex.auth.authenticator.request;

import com.yandex.auth.util.AndroidUtils;

public final class ErrorKey {

	private int statusCode;
	private String error;
	private String errorDescription;

	public ErrorKey(int status, String error, String description) {
		this.statusCode = status;
		this.error = error;
		this.errorDescription = description;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ErrorKey errorKey = (ErrorKey) o;

		if (statusCode != errorKey.statusCode) {
			return false;
		}

		if (!AndroidUtils.areEqual(error, errorKey.error)) {
			return false;
		}

		// описание сравнивается, только если оно задано у обоих ключей
		if (errorDescription != null && errorKey.errorDescription != null
				&& !errorDescription.equals(errorKey.errorDescription)) {
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode() {
		// Example: (400, invalid_scope, null) and (400, invalid_scope, "Bad scope") compare equal
		// and produce the same hash.
		int result = statusCode;
		result = 31 * result + (error != null ? error.hashCode() : 0);

		// errorDescription в hashcode не используется
		return result;
	}
}
