/*
 * Checks CassShim's UDT and tuple formatting and its initial-condition lookup against the embedded
 * node from CassShimExample.start, sharing one session and one row read once in the class setup.
 */
package com.intellij.database.remote.jdbc;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.Row;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CassShimTest {
  private static CqlSession session;
  /**
   * Row id 1, whose p is {x:5,y:'it''s'} and whose tu is (7,'q').
   */
  private static Row row;

  @BeforeClass
  public static void start() throws Exception {
    session = CassShimExample.start();
    row = session.execute("SELECT p, tu FROM ks.t WHERE id = 1").one();
  }

  @Test
  public void udtValueToString() {
    assertEquals("{x:5,y:'it''s'}", CassShim.udtValueToString(row.getUdtValue("p")));
    // A tuple passed to the UDT formatter is expected to give null, not text.
    assertNull(CassShim.udtValueToString(row.getTupleValue("tu")));
  }

  @Test
  public void tupleValueToString() {
    assertEquals("(7,'q')", CassShim.tupleValueToString(row.getTupleValue("tu")));
    assertNull(CassShim.tupleValueToString(row.getUdtValue("p")));
  }

  @Test
  public void getInitConditions() throws Exception {
    // Text and UDT initial conditions keep CQL quoting, and d, made without INITCOND, maps to
    // null.
    assertEquals("{a(int)='abc', b(int)={x:1,y:'a'}, c(int)=(2,'b'), d(int)=null}",
                 String.valueOf(CassShim.getInitConditions(session, "ks")));
    // A keyspace name in place of the session, or an unknown keyspace, is expected to give null.
    assertNull(CassShim.getInitConditions("ks", "ks"));
    assertNull(CassShim.getInitConditions(session, "missing"));
  }

  @Test
  public void quoteDoublesSingleQuotes() {
    assertEquals("'it''s'", CassParseUtils.quote("it's"));
  }
}
