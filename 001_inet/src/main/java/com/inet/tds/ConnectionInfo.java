/*
 * Serializable bag of connection settings: credentials, port, database, sizes, timeout and a
 * three-part version number.
 */
package com.inet.tds;

import java.io.Serializable;

/**
 * Serializable holder for connection parameters.
 */
class ConnectionInfo implements Serializable {

  String user;
  String password;
  int port;
  int batchSize;
  int timeout;
  int fetchSize;
  int majorVersion;
  int minorVersion;
  int revision;

  String database;
}
