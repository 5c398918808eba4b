package net.sf.norteto.persistence.db.jdbc.example;

/**
 * The example's JavaBean: a person with a nested name, an enum status and CLOB notes.
 */
public class Person {

	/**
	 * Status, stored as its text.
	 */
	public enum Status {
		ACTIVE, RETIRED
	}

	/**
	 * Nested bean, mapped from columns such as <tt>name_first</tt>.
	 */
	public static class Name {

		private String first;
		private String last;

		/** @return the first name */
		public String getFirst() {
			return first;
		}

		/** @param first the first name */
		public void setFirst(String first) {
			this.first = first;
		}

		/** @return the last name */
		public String getLast() {
			return last;
		}

		/** @param last the last name */
		public void setLast(String last) {
			this.last = last;
		}
	}

	private long rowId;
	private Name name = new Name();
	private Status status;
	private String notes;
	private String createdBy;

	/** @return the generated key */
	public long getRowId() {
		return rowId;
	}

	/** @param rowId the generated key */
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	/** @return the name */
	public Name getName() {
		return name;
	}

	/** @param name the name */
	public void setName(Name name) {
		this.name = name;
	}

	/** @return the status */
	public Status getStatus() {
		return status;
	}

	/** @param status the status */
	public void setStatus(Status status) {
		this.status = status;
	}

	/** @return the notes, stored as a CLOB */
	public String getNotes() {
		return notes;
	}

	/** @param notes the notes, stored as a CLOB */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/** @return who inserted the row */
	public String getCreatedBy() {
		return createdBy;
	}

	/** @param createdBy who inserted the row */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	@Override
	public String toString() {
		return rowId + ": " + name.first + " " + name.last + ", " + status + ", notes \"" + notes + "\", created by " + createdBy;
	}
}
