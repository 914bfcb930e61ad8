/*
 * Implements a JDBC prepared statement by splitting the SQL at its '?' markers into one array
 * whose even slots from index 2 hold bound values, with parallel arrays for length or scale, type
 * code and an output flag. The setters map each Java value to a type code and store it through
 * bindParam. The execute methods then hand these arrays to g.a in one of three forms: as plain
 * SQL, as a call of a stored procedure detected in the text, or as an sp_execute request carrying
 * a handle returned by an earlier sp_prepare request. The handle is kept across executions. It is
 * dropped and requested again when a new value no longer fits its declared type, and close
 * releases it with sp_unprepare.
 */
package com.inet.tds;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

/**
 * Parameter n lives at index 2n of e, d, P and k. Index 0 holds the leading SQL text, or, once a
 * call is detected or the statement is prepared, the procedure name or the sp_execute constant.
 * The odd indexes hold the SQL between markers.
 */
public class TdsPreparedStatement extends i implements PreparedStatement {
  /**
   * Placed into e[0] with type -12343 once the statement is prepared, taking the place of the
   * procedure name.
   */
  private static final byte[] SP_EXECUTE_HANDLE={10,0,115,0,112,0,95,0,101,0,120,0,101,0,99,0,117,0,116,0,101,0,0,0};
  /**
   * Null while no server-side handle exists; set by prepareStatement from the second reply value
   * and cleared by unprepare.
   */
  private Integer preparedHandle;
  /**
   * Type codes declared at the first prepare, indexed like e. A zero slot is filled from P on the
   * next prepare, and -1 or -4 marks a value promoted to text, ntext or image so that it is not
   * promoted again.
   */
  private int[] paramTypes;
  /**
   * Scale declared for each decimal slot, which needsReprepare compares against the scale of later
   * values.
   */
  private int[] paramScales;

  /**
   * Uses a forward-only, read-only result set.
   */
  TdsPreparedStatement(a conn, String sql) throws java.sql.SQLException {
    this(conn, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  TdsPreparedStatement(a conn, String sql, int rstype, int rsconc) throws java.sql.SQLException {
    super(conn, rstype, rsconc);
    // The flag passed to conn.a is true only for forward-only, read-only statements; the text it
    // returns is what parseParameters splits.
    a_2=conn.a(sql, this, rstype==ResultSet.TYPE_FORWARD_ONLY && rsconc==ResultSet.CONCUR_READ_ONLY);
    parseParameters();
  }

  /**
   * Splits the SQL at '?' markers outside of quotes; the parameters sit at the even indexes.
   */
  private void parseParameters() throws java.sql.SQLException {
    char[] chars=a_2.toCharArray();
    char terminator=0;
    int paramCount=0;
    Vector parts=new Vector();
    int partStart=0;
    int pos;
        // terminator holds the open quote character, or 0 outside quotes, so the '?' in 'a?b' or
        // "a?b" is not a marker. A quote of the other kind inside a quoted run is ignored.
        for(pos=0;pos<chars.length;pos++){
            switch(chars[pos]){
                case '?': 
                    if     (terminator==0) {
                            paramCount++;
                            parts.addElement(a_2.substring(partStart, pos));
                            partStart=pos+1;
                            // For "select * from t where a=? and b=?" the loop yields ["select *
                            // from t where a=", "", null, " and b=", null]. The empty string
                            // inserted after the first fragment keeps every parameter on an even
                            // index.
                            if(parts.size()==1)
                                parts.addElement("");
                            parts.addElement(null);
                        }
                    break;
                case '\'':
                case '"': if     (terminator==0) {
                            terminator=chars[pos];
                            break;
                        }
                        if    (terminator==chars[pos])
                            terminator=0;
                        break;
            }
        }
        // The text after the last marker is kept only if it is not blank, so a statement ending in
        // '?' adds nothing here.
        String text=a_2.substring(partStart, pos);
        if    (text.trim().length()>0)
            parts.addElement(text);
    
    int size=parts.size();
    // Without markers, e.g. "select 1", the single fragment gets an empty partner so the arrays
    // still have two slots.
    if    (size==1) {
        size++;
        parts.addElement("");
    }
    e=new Object[size];
    parts.copyInto(e);
    d=new int[size];
    P=new int[size];
    k =new boolean[size];
    // Unbound parameter slots get -12345, which prepareStatement rejects as an empty parameter;
    // fragment slots get -12346.
    for(int i=0;i<size;i++){
        if     (e[i]!=null) {
            P[i]=-12346;
        } else
            P[i]=-12345;
    }

    String first=((String)e[0]).trim();
    String procName;
    int iStart;
    // With ae set, the procedure name is read from e[3] and the separators are checked from index
    // 5. Otherwise the first fragment must start with "exec " or "execute ". For "exec myproc ?,?"
    // e[0] is "exec myproc " and the name becomes "myproc".
    if(ae){
        if(e.length<=3 || !"exec".equalsIgnoreCase(first) && !"execute".equalsIgnoreCase(first))
            return;
        procName=((String)e[3]).trim();
        iStart=5;
    } else {
        if(first.length()>5 && "exec ".equalsIgnoreCase(first.substring(0, 5)))
            procName=first.substring(5).trim();
        else if(first.length()>8 && "execute ".equalsIgnoreCase(first.substring(0, 8)))
            procName=first.substring(8).trim();
        else
            return;
        iStart=3;
    }
    // A name that contains a space, such as "myproc @x=", leaves the statement as plain SQL.
    if(procName.indexOf(' ')>0)
        return;
    // Every remaining odd slot, including a non-blank tail after the last marker, must be a bare
    // comma; anything else leaves the statement as plain SQL.
    for(int i=iStart; i<size; i+=2) {
        if(!((String)e[i]).trim().equals(","))return;
    }
    // From here E is non-null and index 0 carries the procedure name with type -12350.
    // executeInternal and addBatch treat this as a call sent in mode 3.
    E=procName;
    e[0]=procName;
    P[0]=-12350;
  }

  /**
   * Stores the value, length or scale and type of a parameter.
   */
  private void bindParam(int paramIndex, Object data, int bytes, int newType) throws java.sql.SQLException {
    // With ae set, parameter 1 is not stored and the call returns without error.
    if(paramIndex==1 && ae)
        return;
    int index=paramIndex*2;
    // Indexes map as 2n. With two parameters e has length 5, so parameter 2 lands at index 4,
    // while 0, 3 or a negative number is rejected.
    if     (index>=e.length || index<=0)
        throw new java.sql.SQLException("[TDS Driver]Parameter index out of range:"+paramIndex);
    e[index]=data;
    // d holds a stream length or a decimal scale; it is 0 for fixed-size values.
    d[index]=bytes;
    P[index]=newType;
    if     (g.b.a())
        g.b.a("[TDS Driver]param "+paramIndex+" = "+data);
  }

  public void setShort(int paramIndex, short x) throws java.sql.SQLException {
    bindParam(paramIndex, new Short(x), 0, 5);
  }
  public void setNull(int paramIndex, int sqlType) throws java.sql.SQLException {
    bindParam(paramIndex, null, 0, sqlType);
  }
  public void setNull(int paramIndex, int sqlType, String typeName) throws java.sql.SQLException {
    bindParam(paramIndex, null, 0, sqlType);
  }
  public void setLong(int paramIndex, long x) throws java.sql.SQLException {
    bindParam(paramIndex, new Long(x), 0, -5);
  }
  public void setInt(int paramIndex, int x) throws java.sql.SQLException {
    bindParam(paramIndex, new Integer(x), 0, 4);
  }
  public void setFloat(int paramIndex, float x) throws java.sql.SQLException {
    bindParam(paramIndex, new Float(x), 0, 6);
  }
  public void setDouble(int paramIndex, double x) throws java.sql.SQLException {
    bindParam(paramIndex, new Double(x), 0, 8);
  }
  public void setBytes(int paramIndex, byte[] x) throws java.sql.SQLException {
      try {
          // Any Throwable from binding, including the range error, is passed to TdsDriver.a and
          // its result is thrown.
          bindParam(paramIndex, x, 0, -2);
      } catch (Throwable t) {
          throw TdsDriver.a(t);
      }
  }

    public void setByte(int paramIndex, byte x) throws java.sql.SQLException {
    bindParam(paramIndex, new Byte(x), 0, -6);
  }
  public void setBoolean(int paramIndex, boolean x) throws java.sql.SQLException {
    bindParam(paramIndex, new Boolean(x), 0, -7);
  }
  public void setBigDecimal(int paramIndex, BigDecimal x) throws java.sql.SQLException {
    // A null value keeps scale 4. Otherwise the value's own scale is used, e.g. 12.345 gives 3,
    // and prepareStatement later declares that scale.
    int scale=4;
    if     (x!=null)
        scale=x.scale();
    bindParam(paramIndex, x, scale, 3);
  }
  public void setAsciiStream(int paramIndex, java.io.InputStream x, int length) throws java.sql.SQLException {
    bindParam(paramIndex, x, length, -1);
  }
  public void setArray(int paramIndex, Array x) throws java.sql.SQLException {
    // Arrays and refs are rejected with SQL state IM001.
    throw new java.sql.SQLException("[TDS Driver]Function not supported", "IM001");
  }
  public void setRef(int paramIndex, Ref x) throws java.sql.SQLException {
    throw new java.sql.SQLException("[TDS Driver]Function not supported", "IM001");
  }
  public void setClob(int paramIndex, Clob x) throws java.sql.SQLException {
    // An instance of j is stored as is when g.ap is set. Otherwise the clob's character stream
    // (-12348) or ASCII stream (-1) is stored, chosen by g.aO, with its length cast to int.
    if     (x==null)
        bindParam(paramIndex, null, 0, 2005); else if     (x instanceof j && g.ap)
        bindParam(paramIndex, x, (int)x.length(), -12341); else if     (g.aO)
        bindParam(paramIndex, x.getCharacterStream(), (int)x.length(), -12348);
    else
        bindParam(paramIndex, x.getAsciiStream(), (int)x.length(), -1);
  }
  public void setBlob(int paramIndex, Blob x) throws java.sql.SQLException {
    // A non-null blob is stored as its binary stream with type -4 and its length.
    if     (x==null)
        bindParam(paramIndex, null, 0, 2004); else
        bindParam(paramIndex, x.getBinaryStream(), (int)x.length(), -4);
  }
  public void setBinaryStream(int paramIndex, java.io.InputStream x, int length) throws java.sql.SQLException {
    bindParam(paramIndex, x, length, -4);
  }
  public void setUnicodeStream(int paramIndex, java.io.InputStream x, int length) throws java.sql.SQLException {
    bindParam(paramIndex, x, length, -12347);
  }
  public void setCharacterStream(int paramIndex, java.io.Reader reader, int length) throws java.sql.SQLException {
    bindParam(paramIndex, reader, length, -12348);
  }
  public void setObject(int paramIndex, Object x) throws java.sql.SQLException {
      // Every Throwable, including the IM001 error for an unsupported class, is passed through
      // TdsDriver.a before it leaves.
      try {
          // Branch order matters: the java.sql date types are tested before java.util.Date because
          // they are subclasses of it, and a plain java.util.Date is copied into a Timestamp. All
          // three sql date types share code 93, and an InputStream takes its length from
          // available() at binding time.
          if     (x instanceof String)
              bindParam(paramIndex, x, 0, 12);
          else if  (x instanceof Double)
              bindParam(paramIndex, x, 0, 8);
          else if  (x instanceof Float)
              bindParam(paramIndex, x, 0, 6);
          else if  (x instanceof Integer)
              bindParam(paramIndex, x, 0, 4);
          else if  (x instanceof Long || x instanceof BigInteger)
              bindParam(paramIndex, x, 0, -5);
          else if  (x instanceof Short)
              bindParam(paramIndex, x, 0, 5);
          else if  (x instanceof Byte)
              bindParam(paramIndex, x, 0, -6);
          else if  (x instanceof java.sql.Timestamp ||
                    x instanceof java.sql.Date ||
                    x instanceof java.sql.Time)
              bindParam(paramIndex, x, 0, 93);
          else if(x instanceof java.util.Date)
              bindParam(paramIndex, new java.sql.Timestamp(((java.util.Date)x).getTime()),
                        0, 93);
          else if  (x instanceof Boolean)
              bindParam(paramIndex, x, 0, -7);
          else if  (x instanceof BigDecimal)
              setBigDecimal(paramIndex, (BigDecimal)x);
          else if  (x == null)
              bindParam(paramIndex, null, 0, 0);
          else if  (x instanceof byte[])
              bindParam(paramIndex, x, 0, -2);
          else if  (x instanceof java.io.InputStream)
              bindParam(paramIndex, x, ((java.io.InputStream)x).available(),
                        -4);
          else if  (x instanceof Clob)
              setClob(paramIndex, (Clob)x);
          else if  (x instanceof Blob)
              setBlob(paramIndex, (Blob)x);
          else throw new java.sql.SQLException("[TDS Driver]Driver does not support this function. "
                                               +"setObject("+paramIndex+','+x.getClass()+')', "IM001");
      } catch (Throwable t) {
          throw TdsDriver.a(t);
      }
  }
  public void setString(int paramIndex, String x) throws java.sql.SQLException {
    bindParam(paramIndex, x, 0, 12);
  }
  public void setDate(int paramIndex, Date x) throws java.sql.SQLException {
    if     (x != null) {
        // The value is cloned, so later changes the caller makes to its own Date object do not
        // alter the bound parameter.
        x = (java.sql.Date)(x.clone());
    }
    bindParam(paramIndex, x, 0, 91);
  }
  public void setTime(int paramIndex, Time x) throws java.sql.SQLException {
    if     (x != null) {
        x = (java.sql.Time)(x.clone());
    }
    bindParam(paramIndex, x, 0, 92);
  }
  public void setTimestamp(int paramIndex, Timestamp x) throws java.sql.SQLException {
    if     (x != null) {
        x = (java.sql.Timestamp)(x.clone());
    }
    bindParam(paramIndex, x, 0, 93);
  }
  public void setDate(int paramIndex, Date x, Calendar cal) throws java.sql.SQLException {
    if     (x != null) {
        x = (java.sql.Date)x.clone();
        // The copy is shifted back by the millisecond amount a.a returns for the value and
        // calendar; the caller's object stays unchanged.
        x.setTime(x.getTime()-a.a(x, cal));
    }
    bindParam(paramIndex, x, 0, 91);
  }
  public void setTime(int paramIndex, Time x, Calendar cal) throws java.sql.SQLException {
    if     (x != null) {
        x = (java.sql.Time)x.clone();
        x.setTime(x.getTime()-a.a(x, cal));
    }
    bindParam(paramIndex, x, 0, 92);
  }
  public void setTimestamp(int paramIndex, Timestamp x, Calendar cal) throws java.sql.SQLException {
    if     (x != null) {
        x = (java.sql.Timestamp)x.clone();
        x.setTime(x.getTime()-a.a(x, cal));
    }
    bindParam(paramIndex, x, 0, 93);
  }
  public void setObject(int paramIndex, Object x, int targetSqlType, int scaleOrLength) throws java.sql.SQLException {
      try {
          // A null value is bound with the target type itself as its type code.
          if  (x == null) {
              if  (g.b.a())
                  g.b.a("setObject:"+paramIndex+",null,"+targetSqlType);
              bindParam(paramIndex, null, 0, targetSqlType);
          } else {
              if  (g.b.a())
                  g.b.a("setObject:"+paramIndex+','+x.getClass().getName()+','+targetSqlType);
              switch (targetSqlType) {
                case -11:
                case -10:
                case -9:
                case -8:
                case -1:
                case 1:
                case 12:
                    // For character targets, an InputStream is stored as type -1 with length 0 and
                    // any other value as its toString() under type 12, so Integer 5 with target 1
                    // binds "5".
                    if  (x instanceof java.io.InputStream)
                        bindParam(paramIndex, x, 0, -1); else
                        bindParam(paramIndex, x.toString(), 0, 12);
                    return;
                case -7:
                    // For bit targets, a String becomes true only for "true" in any case, and a
                    // Number is true when its int value is non-zero: 2 gives true, 0.5 gives
                    // false. Other classes reach the IM001 error below.
                    if  (x instanceof String) x=new Boolean((String)x);
                    if  (x instanceof Number) x=new Boolean(((Number)x).intValue()!=0);
                    if  (x instanceof Boolean) {
                        bindParam(paramIndex, x, 0, -7);
                        return;
                    }
                    break;
                  case 4:
                  case 5:
                  case -6:
                  case -5:
                  case 3:
                  case 2:
                  case 6:
                  case 8:
                  case 7:
                    // The value keeps its own class and only the type code is taken from the
                    // target. The length slot holds the scale for decimal and numeric targets and
                    // is 0 otherwise.
                    if  (x instanceof Number) {
                        int scale=0;
                        if  (targetSqlType==3 || targetSqlType==2) {
                            // For example, BigDecimal 1.5 with target 3 and scaleOrLength 4 stores
                            // scale max(4, 1) = 4, while scaleOrLength 0 keeps the value's scale
                            // 1.
                            scale=scaleOrLength;
                            if  (x instanceof BigDecimal)
                                scale=Math.max(scale, ((BigDecimal)x).scale());
                        }
                        bindParam(paramIndex, x, scale, targetSqlType);
                        return;
                    }
                    break;
                case -4:
                case -3:
                case -2:
                    // For binary targets, a stream uses available() as its length, byte arrays are
                    // stored as is, and any other value goes through g.do_ on its text.
                    if  (x instanceof java.io.InputStream)
                        bindParam(paramIndex, x, ((java.io.InputStream)x).available(), -4);
                    else if  (x instanceof byte[])
                        bindParam(paramIndex, x, 0, -2);
                    else
                        bindParam(paramIndex, g.do_(x.toString()), 0, -2);
                    return;
                case 93:
                case 91:
                case 92:
                    // Date, time and timestamp targets are all stored as 93 whatever the target
                    // code, whereas setDate and setTime store 91 and 92.
                    if  (x instanceof Date
                         || x instanceof Time
                         || x instanceof Timestamp) {
                        bindParam(paramIndex, x, 0, 93);
                        return;
                    } else if(x instanceof java.util.Date){
                        bindParam(paramIndex,
                                  new java.sql.Timestamp(((java.util.Date)x).getTime()),
                                  0,
                                  93);
                        return;
                    }
                    break;
                case -150:
                    // The one-argument setObject picks the type from the value's class instead.
                    setObject(paramIndex, x);
                    return;
            }
            // Reached by a value whose class does not match its bit, numeric or date target, e.g.
            // a String for target 4, and by any other target code.
            throw new java.sql.SQLException("Not supported type with setObject:"
                                            +paramIndex+','
                                            +x.getClass().getName()+','+targetSqlType, "IM001");
          }
      } catch (Throwable t) {
          throw TdsDriver.a(t);
      }
  }
  public void setObject(int paramIndex, Object x, int targetSqlType) throws java.sql.SQLException {
    // Scale 0 lets a decimal target keep the value's own scale.
    setObject(paramIndex, x, targetSqlType, 0);
  }

  public void clearParameters() throws java.sql.SQLException {
      // Only parameter slots from index 2 are reset, to the unbound code -12345; index 0, the
      // fragments and d keep their values.
      for(int i=2;i<e.length;i+=2){
      e[i]=null;
      P[i]=-12345;
      k[i]=false;
      }
  }

  public boolean execute() throws java.sql.SQLException {
    for_();
    executeInternal();
    // True when the execution left a result set.
    return getResultSet()!=null;
  }

  public ResultSet executeQuery() throws java.sql.SQLException {
    for_();
    do_();
    // Only a forward-only, read-only statement with m_2 null and o not positive goes through
    // executeInternal. Every other case passes the arrays with mode 1 to g.a and hands that result
    // to a(...), without the procedure or prepare handling.
    if(R==ResultSet.TYPE_FORWARD_ONLY &&
       s==ResultSet.CONCUR_READ_ONLY &&
       m_2 ==null &&
       o.intValue()<=0) {//forward-only, read-only: execute directly
        executeInternal();
        return if_();
    }
    return a(g.a((byte)1, e, d, P, k));
  }

  public int executeUpdate() throws java.sql.SQLException {
    for_();
    executeInternal();
    int updated=getUpdateCount();
    // getUpdateCount gives -1 when there is no count, and that case is reported as 0.
    if     (updated<0)
        updated=0;
    return updated;
  }

  public void addBatch() throws java.sql.SQLException {
    if(byte_==null)
        byte_=new Vector();
    for_();
    byte packetMode;
    // Mode 3 is used for a detected procedure, or when g.ap is set and at least one parameter
    // exists (e.length > 2), preparing first if no handle exists yet; otherwise mode 1 is used.
    // Each entry stores what g.a returns for the current values.
    if     (E!=null)
        packetMode=3; else if     (g.ap && e.length>2) {
        if  (preparedHandle==null)
            prepareStatement();
        packetMode=3;
    } else
        packetMode=1;
    byte_.addElement(g.a(packetMode, e, d, P, k));
  }

  public ResultSetMetaData getMetaData() throws java.sql.SQLException {
    try {
    ResultSet rs=getResultSet();
    if     (rs!=null)
        return rs.getMetaData();
    // Procedure calls, prepared statements and a non-empty af give no metadata before execution.
    if(E!=null
     ||(af!=null && af.size()>0)
     || preparedHandle!=null
     )return
        null;
    // a_2 itself is replaced by its trimmed form.
    a_2=a_2.trim();
    String sqlBuffer=a_2.toUpperCase();
    if(!sqlBuffer.startsWith("SELECT"))
    return
        null;
    // The statement is cut before the first WHERE, dropping the condition and any markers in it.
    // It is then wrapped in SET FMTONLY ON/OFF, which asks the server for column descriptions
    // without rows.
    int whereIdx=sqlBuffer.indexOf("WHERE");
    if     (whereIdx>=0){
        sqlBuffer=a_2.substring(0, whereIdx);
    } else {
        sqlBuffer=a_2;
    }
    sqlBuffer="SET FMTONLY ON "+sqlBuffer+" SET FMTONLY OFF";
    // The three calls run under a lock on g, so they do not interleave with other code that locks
    // g.
    synchronized(g) {
        g.a((byte)1, sqlBuffer);
        g.b.a(sqlBuffer);
        g.a(this, null, null);
    }
        rs=getResultSet();
      for_();
    if     (rs!=null) return
        rs.getMetaData();
    } catch (Exception e) {
    }
    // Reached when the probe gave no result set or threw any exception, which the catch above
    // swallows.
    return
        null;
  }

  private void prepareStatement() throws java.sql.SQLException {
      StringBuffer decl=new StringBuffer(256);
      // The first call rewrites a_2 from the fragments, naming each parameter @pN, so "select *
      // from t where a=? and b=?" becomes "select * from t where a=@p1 and b=@p2". With ae set,
      // @p1 is followed by '=', and output parameters get " output".
      if     (paramTypes==null) {
          paramTypes=new int[e.length];
          StringBuffer sql=new StringBuffer(256);
          for (int i=0; i<e.length; i++) {
              if     (i==0 || i%2==1) {
                  sql.append(e[i]);
              } else {
                  sql.append("@p").append(i/2);
                  if     (ae &&i==2) {
                      sql.append('=');
                  } else if  (k[i])
                  sql.append(" output");
              }
          }
          a_2=sql.toString();
      }
      // Builds the declaration list, e.g. "@p1 int,@p2 varchar(8000)". A slot's type code is fixed
      // from P the first time it is seen and kept on later prepares.
      for(int i=2;i<e.length;i+=2){
          if     (i>2)
              decl.append(',');
          decl.append("@p").append(i/2).append(' ');
          if     (paramTypes[i]==0)
              paramTypes[i]=P[i];
          switch(paramTypes[i]){
              case 4    :
                  decl.append("int");
                  break;
                case -12342    :
                    P[i]=4;
                    decl.append("int");
                    break;
                case -6    :
                    decl.append("tinyint");
                    break;
                case 5    :
                    decl.append("smallint");
                    break;
                case -5    :
                    decl.append((g.char_.for_>=8)? "bigint" : "decimal(28,0)");
                    break;
                case -7    :
                    decl.append("bit");
                    break;
                case 12:
                case -9:
                case 1:
                case -8:
                case -10: {
                    // The declared width depends on g.aX and g.aO: 255 characters without g.aX,
                    // nvarchar(4000) with both, and varchar(8000) with g.aX only. A longer value
                    // is declared ntext or text and marked -1, so needsReprepare leaves it alone.
                    int size=(e[i]==null? 0 : ((String)e[i]).length());
                    if     (g.aX) {
                        if     (g.aO) {
                            if     (size<=4000){
                                decl.append("nvarchar(4000)");
                            } else {
                                decl.append("ntext");
                                paramTypes[i]=-1;
                            }
                        } else {
                            if     (size<=8000){
                                decl.append("varchar(8000)");
                            } else {
                                decl.append("text");
                                paramTypes[i]=-1;
                            }
                        }
                    } else {
                        if     (size<=255){
                            decl.append("varchar(255)");
                        } else {
                            decl.append("text");
                            paramTypes[i]=-1;
                        }
                    }
                    break;
                }
              case -3:
              case -2: {
                  // Binary values follow the same rule with 8000 or 255 bytes, switching to image
                  // and marking the slot -4.
                  int size=(e[i]==null? 0 : ((byte[])e[i]).length);
                  if     (g.aX) {
                      if     (size<=8000) {
                          decl.append("varbinary(8000)");
                      } else {
                          decl.append("image");
                          paramTypes[i]=-4;
                      }
                  } else {
                      if     (size<=255){
                          decl.append("varbinary(255)");
                      } else {
                          decl.append("image");
                          paramTypes[i]=-4;
                      }
                  }
                  break;
              }
              case 7    :
                  decl.append("real");
                  break;
              case 6    :
              case 8    :
                  decl.append("float");
                  break;
              case 2    :
              case 3    :
                  // Precision comes from g.case_ and scale from d, so 12.345 bound by
                  // setBigDecimal is declared with scale 3. The scale is kept in paramScales for
                  // needsReprepare.
                  decl.append("decimal(").append(g.case_).append(',').append(d[i]).append(')');
                  if     (paramScales==null)
                      paramScales=new int[e.length];
                  paramScales[i]=d[i];
                  break;
              // A null bound through setObject without a type has code 0 and is declared int;
              // needsReprepare redoes the declaration once a value arrives.
              case 0    :
                  decl.append("int");
                  break;
              case 93:
              case 92:
              case 91    :
                  decl.append("datetime");
                    break;
              case -12341    : {
                  j clob=(j)e[i];
                  if     (clob!=null) {
                      // A j value whose length is less than its for_ array's length is declared
                      // ntext, otherwise text.
                      decl.append(clob.length()<clob.for_.length ? "ntext" : "text");
                      break;
                  }
              }
              // a null clob is declared like a text stream
              case -12348    :
              case -1    :
              case 2005    :
                  decl.append(g.aO ? "ntext" : "text");
                  break;
                case -4:
              case 2004    :
                  decl.append("image");
                  break;
              case -11:
                  decl.append("uniqueidentifier");
                  break;
              // -12345 marks a parameter that has not been bound since parsing or since
              // clearParameters.
              case -12345    :
                  throw new java.sql.SQLException("[TDS Driver]Empty Parameter:"+(i/2));
              default    :
                  throw new java.sql.SQLException("Unknown parameter datatype:"+paramTypes[i]+" - "+e[i]);
          }
          if(k[i])
          decl.append(" output");
      }
      // The sp_prepare call uses four slots: the name with type -12350, an output int at slot 1
      // for the handle, then the declaration and the SQL, both typed -9. The type codes travel in
      // plengths, which is passed where P goes elsewhere.
      Object[] props=new Object[4];
      int[] ptypes=new int[4];
      int[] plengths=new int[4];
      boolean[] paramsout=new boolean[4];

      props[0]="sp_prepare";
      plengths[0]=-12350;
      plengths[1]=4;
    paramsout[1]=true;
    props[2]=decl.toString();
    plengths[2]=-9;
    props[3]=a_2;
    plengths[3]=-9;
    Vector b=new Vector();
    synchronized(g) {
        // The trailing 4 is the slot count, and the reply values read below are taken from b.
        g.a((byte)3, props, ptypes, plengths, paramsout, 4);
        if     (g.b.a())
        g.b.a(props[0]+"  '"+props[2]+"',  '"+a_2+'\'');
        g.a(this, b, null);
    }
    for_();

      try {
      // The handle is read by a.a from the byte array at position 1 of b. If b has no such
      // element, the error names both the SQL and the declaration.
      preparedHandle=new Integer((int)a.a((byte[])b.elementAt(1)));
      } catch (ArrayIndexOutOfBoundsException e){ g.b.if_(e);
      throw new java.sql.SQLException("[Tds Driver]Statement '"+
                                      a_2+
                                      "'  could not be prepared with parameters '"+decl+'\'');
      }
      // From here index 0 carries the sp_execute constant and index 1 the handle as an int, so
      // each execution passes the handle ahead of the parameters.
      E="sp_execute";
      e[0]=SP_EXECUTE_HANDLE;
      P[0]=-12343;
      e[1]=preparedHandle;
      P[1]=4;
  }

  /**
   * Checks whether the current values still fit the declarations made by prepareStatement. A
   * varchar(8000) slot later given a 9000-character string triggers a new prepare, which declares
   * it text and marks it -1.
   */
  private void needsReprepare() throws java.sql.SQLException {
      boolean reprepare=false;
      for(int i=2;i<e.length;i+=2){
          switch (P[i]) {
              case 12:
              case -9:
              case 1:
              case -8:
              case -10: {
                  if     (paramTypes[i]!=-1) {
                      int length=(e[i]==null? 0 : ((String)e[i]).length());
                      if     ((!g.aX && length>255)
                           ||(g.aO &&length>4000)
                           ||    length>8000)
                          reprepare=true;
                  }
                  break;
              }
              case -3:
              case -2: {
                  if     (paramTypes[i]!=-4) {
                      int length=(e[i]==null? 0 : ((byte[])e[i]).length);
                      if     ((!g.aX && length>255)||    length>8000)
                          reprepare=true;
                  }
                  break;
              }
              case 3    :
                  // A decimal whose scale exceeds the declared one, e.g. 1.234 against scale 2,
                  // needs a new declaration; only values bound with code 3 are checked.
                  if     ((paramTypes[i]==3 || paramTypes[i]==2) && e[i] instanceof java.math.BigDecimal) {
                      if     (((BigDecimal)e[i]).scale()>paramScales[i])
                          reprepare=true;
                  }
                  break;
              default: break;
          }
          // A slot declared while still typed 0 now holds a value, so its real type must be
          // declared.
          if     (paramTypes[i]==0 && e[i]!=null)
              reprepare=true;
      }
      // The old handle is released before a new one is requested. paramTypes is already set, so
      // a_2 is not rewritten again.
      if     (reprepare) {
          unprepare();
          prepareStatement();
      }
  }

  private void unprepare() {
      if     (preparedHandle==null)
          return;
      try {
      // Reuses e for the call: index 0 becomes sp_unprepare, index 1 still holds the handle, and
      // only the first 2 slots are passed.
      e[0]="sp_unprepare";
      P[0]=-12350;
      synchronized(g) {
          g.a((byte)3, e, d, P, k, 2);
          g.b.a("sp_unprepare");
          g.a(this, null, null);
      }
      } catch (Throwable t) {
      }
      // Failures above are ignored and the handle is cleared in every case, so close does not
      // throw from this step.
      preparedHandle=null;
  }

    public void close() throws java.sql.SQLException {
        // The base close runs first, and the handle is released afterwards.
        super.close();
        unprepare();
    }

  /**
   * Sends the statement, as RPC when a procedure is called or the statement is prepared.
   */
  private void executeInternal() throws java.sql.SQLException {
    byte packetMode;
    // A set E means a procedure call or an existing preparation. A live handle is checked by
    // needsReprepare, and when paramTypes survives a dropped handle the statement is prepared
    // again. A procedure found by parseParameters has neither and is passed by name.
    if     (E!=null) {
        if     (preparedHandle!=null)
            needsReprepare();
        else if     (paramTypes!=null)
            prepareStatement();
        packetMode=3;
    } else
        if     (g.ap) {
            if     (preparedHandle==null) {
                prepareStatement();
            } else
                needsReprepare();
            packetMode=3;
        } else
            packetMode=1;
    // The exchange runs under a lock on g between a(true) and a(false). The finally block makes
    // a(false) run even when g.a throws, and W is reset only after a successful call.
    synchronized(g) {
        try {
            a(true);
            g.a(packetMode, e, d, P, k, e.length);
            g.b.a(a_2);
            g.a(this, null, null);
            W=0;
        } finally {
            a(false);
        }
    }
  }
}
