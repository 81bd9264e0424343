package com.galvetix.rdb;

import java.sql.SQLException;

/**
 * ConnectionManager's failure. The code, one of the constants below, is the SQLException's error
 * code, so the pool's failures also pass through the JDBC interfaces as they are.
 */
public class RdbException extends SQLException {

	private static final long serialVersionUID = -2470113915528846151L;

	public static final int INITIALIZE_ERROR = 1;

	public static final int CONNECT_FAILED = 2;

	public static final int OVER_MAX_CONNECTIONS = 3;

	public RdbException(int code, String message) {
		super(message, null, code);
	}

	public RdbException(int code, String message, Throwable cause) {
		super(message, null, code, cause);
	}
}
