/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.db_utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;
import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * One transaction a thread: between begin() and commit() or rollback() every helper call of
 * that thread on a data source shares one connection.
 */
public class QTransactionManager {
	private static final ThreadLocal<ThreadTransaction> TRANSACTION = ThreadLocal.withInitial(ThreadTransaction::new);

	public static UserTransaction getOrCreateUserTransaction() {
		return TRANSACTION.get();
	}

	/** The open transaction's connection to ds, or a pooled one to give back with release. */
	public static Connection getConnection(DataSource ds) throws SQLException {
		ThreadTransaction tx = TRANSACTION.get();
		if (tx.status != Status.STATUS_ACTIVE) return ds.getConnection();
		Connection c = tx.connections.get(ds);
		if (c == null) {
			c = ds.getConnection();
			c.setAutoCommit(false);
			tx.connections.put(ds, c);
		}
		return c;
	}

	public static void release(DataSource ds, Connection c) throws SQLException {
		if (TRANSACTION.get().connections.get(ds) != c) c.close();
	}

	private static class ThreadTransaction implements UserTransaction {
		final Map<DataSource, Connection> connections = new LinkedHashMap<>();
		int status = Status.STATUS_NO_TRANSACTION;

		@Override
		public void begin() throws NotSupportedException {
			if (status == Status.STATUS_ACTIVE) throw new NotSupportedException("Transaction already active");
			status = Status.STATUS_ACTIVE;
		}

		@Override
		public void commit() throws SystemException {
			end(true);
		}

		@Override
		public void rollback() throws SystemException {
			end(false);
		}

		private void end(boolean commit) throws SystemException {
			SQLException error = null;
			for (Connection c : connections.values()) {
				try {
					if (commit) c.commit();
					else c.rollback();
					c.setAutoCommit(true);
					c.close();
				} catch (SQLException e) {
					error = e;
				}
			}
			connections.clear();
			status = Status.STATUS_NO_TRANSACTION;
			if (error != null) {
				SystemException se = new SystemException(error.getMessage());
				se.initCause(error);
				throw se;
			}
		}

		@Override
		public void setRollbackOnly() {
			status = Status.STATUS_MARKED_ROLLBACK;
		}

		@Override
		public int getStatus() {
			return status;
		}

		@Override
		public void setTransactionTimeout(int seconds) {
		}
	}
}
