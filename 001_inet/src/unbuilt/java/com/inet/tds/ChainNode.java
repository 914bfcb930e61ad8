/*
 * Holds one node's link to a parent node plus a value, a flag, a level, a count and a dirty
 * marker. Each field is read and written only through private accessors, so only code inside this
 * class can reach them. The class also keeps a set of static int type codes.
 */
package com.inet.tds;

/**
 * A node of a chain, with a parent, a value, a flag, a level, a count and a dirty marker.
 */

final class ChainNode {
	/**
	 * The parent link starts as null for a new node. getParent and getOwner both read this same
	 * field, and setParent writes it.
	 */
	private ChainNode parent = null;
    private Object    value  = null;
    private boolean flagged  = false;
    private int  level       = 0;
    private int  count       = 0;

    /**
     * Starts false and changes only through setDirty; the other setters leave it unchanged.
     */
    private boolean dirty    = false;

	private ChainNode getParent() { return parent; }
	private int getLevel() { return level; }
	private void setLevel(int i) { level = i; }
	private ChainNode getOwner() { return parent; }
	private void setParent(ChainNode owner) { parent=owner; }
	private boolean isFlagged() { return this.flagged; }
	private void setFlagged(boolean test) { flagged = test; }
	private int getCount() { return this.count; }
	private void setCount(int i) { count = i; }
	private Object getValue() { return this.value; }
	private void setValue(Object obj) { value = obj; }
    private boolean isDirty() { return dirty; }
	private void setDirty(boolean b) { dirty = b; }

    /**
     * These codes are static and not final, so every node shares one copy and code in this class
     * can reassign them.
     */
    private static int typeMinus12343 = -12343;
    private static int typeMinus12346 = -12346;
    private static int typeMinus12345 = -12345;
    private static int typeMinus12349 = -12349;
    private static int typeMinus92350 = -92350;
    private static int typeMinus92352 = -92352;
    private static int typeMinus12342 = -12342;
    private static int typeMinus12347 = -12347;
    private static int typeMinus12348 = -12348;
    private static int typeMinus22348 = -22348;
    private static int typeMinus12341 = -12341;
    private static int typeNChar = -15;
    private static int typeNVarchar = -9;
    private static int typeMinus12222 = -12222;
    private static int typeMinus12223 = -12223;
    private static int typeMinus10 = -10;
    private static int typeMinus11 = -11;
    private static int typeMinus12344 = -12344;
    private static int typeNClob = 2011;
    private static int typeSqlXml = 2009;
    private static int typeRowId = -8;
    private static int typeMinus90000 = -90000;
    private static int typeMinus90001 = -90001;
    private static int typeMinus90002 = -90002;
    private static int typeMinus90003 = -90003;
}
