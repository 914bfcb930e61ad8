/*
 * Holds a set of negative error and status codes, three year-numbered version constants, and a
 * mutable node that links to a parent node and carries a value, a depth, a count and done and
 * active flags.
 */
package com.inet.tds;

class TdsExecutionState {
	
	static final int ERROR_ABORT = -12343; 
	static final int ERROR_CLOSED = -12346;
	static final int ERROR_BUSY   = -12345;
	static final int ERROR_NO_RESULT = -12349;
	static final int ERROR_NOT_SUPPORTED = -12350;
	static final int ERROR_INVALID_ARG = -12352;
	static final int ERROR_EOF      = -12342;
	static final int ERROR_PENDING = -12347;
	static final int ERROR_TIMEOUT = -12348;
	static final int ERROR_FATAL = -22348;
	static final int ERROR_UNKNOWN = -12341;


	static final int STATUS_CANCEL = -8;
	static final int STATUS_FAIL = -9;
	static final int ERROR_RESET    = -12222;
	static final int ERROR_ROLLBACK = -12223;
	static final int STATUS_WARN = -10;
	static final int STATUS_ERROR = -11;

	static final int ERROR_INTERRUPT = -12344;
	static final int VERSION_2007 = 2007;
	static final int VERSION_2009 = 2009;
	static final int VERSION_2008 = 2008;
	static final int ERROR_INTERNAL = -90000;

	/**
	 * The accessors below only read or assign these package-visible fields without checks;
	 * getParent and getParentNode return the same field, and nothing keeps depth in step with the
	 * parent chain.
	 */
	TdsExecutionState parent=null;
	Object value=null;
	boolean done=false;
	int depth=0;
	int count=0;
	boolean active=false;

	TdsExecutionState getParent(){ return parent; }
	int getDepth(){ return depth; }
	void setDepth(int i){ depth = i; }
	TdsExecutionState getParentNode(){
		return parent;
	}
	void setParent(TdsExecutionState node)
	{
		parent = node;
	}
	boolean isDone(){ return done; }
	void setDone(boolean set){ done = set; }

	int getCount(){ return count; }
	void setCount(int i){ count = i; }

	Object getValue(){ return value; }
	void setValue(Object obj){ value = obj; }

	boolean isActive(){ return active; }
	void setActive(boolean set){
		active = set;
	}
}
