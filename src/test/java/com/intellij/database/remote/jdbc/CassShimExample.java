/*
 * Starts a Cassandra node inside this JVM, creates a small schema in keyspace ks, and prints what
 * CassShim returns for the stored UDT value, the stored tuple value and the keyspace's aggregate
 * initial conditions. CassShimTest also calls start, so start caches its session in a static field
 * and is synchronized, which keeps the node start and the schema setup to a single run per JVM.
 * main calls start, reads the row with id 1, prints three lines and then ends the JVM.
 */
package com.intellij.database.remote.jdbc;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ColumnDefinitions;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.type.TupleType;
import com.datastax.oss.driver.api.core.type.UserDefinedType;
import org.apache.cassandra.service.CassandraDaemon;

import java.nio.file.Files;

// Shows the three CassShim calls on a Cassandra started in this JVM in place of a Cassandra server.
public final class CassShimExample {
  /**
   * A non-null value means the node is running and the schema and row exist, so start returns it
   * at once.
   */
  private static CqlSession session;

  /**
   * Starts the embedded Cassandra once per JVM, then makes keyspace ks with its UDT, table,
   * aggregates and one row.
   */
  static synchronized CqlSession start() throws Exception {
    if (session != null) return session;
    // Fresh temporary storage means every JVM starts with no data, so the CREATE statements below,
    // which have no IF NOT EXISTS, do not meet an existing keyspace.
    System.setProperty("cassandra.storagedir", Files.createTempDirectory("cassandra").toString());
    new CassandraDaemon(true).activate();
    session = CqlSession.builder().withLocalDatacenter("datacenter1").build();
    // Order matters: type pt must exist before the table and fb use it, and each state function
    // before its aggregate; d has no INITCOND, unlike a, b and c.
    for (String cql : new String[] {
      "CREATE KEYSPACE ks WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}",
      "CREATE TYPE ks.pt (x int, y text)",
      "CREATE TABLE ks.t (id int PRIMARY KEY, p frozen<pt>, tu frozen<tuple<int, text>>)",
      "CREATE FUNCTION ks.fa(s text, v int) CALLED ON NULL INPUT RETURNS text LANGUAGE java AS 'return s;'",
      "CREATE FUNCTION ks.fb(s pt, v int) CALLED ON NULL INPUT RETURNS pt LANGUAGE java AS 'return s;'",
      "CREATE FUNCTION ks.fc(s tuple<int, text>, v int) CALLED ON NULL INPUT RETURNS tuple<int, text> "
        + "LANGUAGE java AS 'return s;'",
      "CREATE AGGREGATE ks.a(int) SFUNC fa STYPE text INITCOND 'abc'",
      "CREATE AGGREGATE ks.b(int) SFUNC fb STYPE pt INITCOND {x:1,y:'a'}",
      "CREATE AGGREGATE ks.c(int) SFUNC fc STYPE tuple<int, text> INITCOND (2,'b')",
      "CREATE AGGREGATE ks.d(int) SFUNC fa STYPE text"}) {
      session.execute(cql);
    }
    // Variable 0 is p and variable 1 is tu, so the driver builds each value from the column's own
    // type; the apostrophe in "it's" checks that the UDT string doubles it.
    PreparedStatement insert = session.prepare("INSERT INTO ks.t (id, p, tu) VALUES (1, ?, ?)");
    ColumnDefinitions variables = insert.getVariableDefinitions();
    session.execute(insert.bind(((UserDefinedType) variables.get(0).getType()).newValue(5, "it's"),
                                ((TupleType) variables.get(1).getType()).newValue(7, "q")));
    return session;
  }

  public static void main(String[] args) throws Exception {
    CqlSession session = start();
    Row row = session.execute("SELECT p, tu FROM ks.t WHERE id = 1").one();
    System.out.println("udtValueToString: " + CassShim.udtValueToString(row.getUdtValue("p")));
    System.out.println("tupleValueToString: " + CassShim.tupleValueToString(row.getTupleValue("tu")));
    System.out.println("getInitConditions: " + CassShim.getInitConditions(session, "ks"));
    // Ends the JVM, which also stops the node that start began.
    System.exit(0);
  }
}
