/*
 * Plain public fields with no logic. WarnList itself has no members besides this nested type.
 */
package com.fw.gps.xinmai.yichen.activity;

/**
 * Holder of Message's own item type: one warning row of the paged GetWarnList reply.
 */
public class WarnList {
	public static class WarnItem {
		public int id;
		public String createDate;
		public String deviceDate;
		public String name;
		public String warn;
		/** Read rows are drawn in gray. */
		public boolean read;
	}
}
