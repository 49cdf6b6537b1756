package com.torrotro.xlrelease.db.sql

/**
 * Builds one SQL statement for a dialect; build() gives the SQL and its parameters in placeholder
 * order.
 */
abstract class SqlBuilder(dialect: SqlBuilder.Dialect) {

  def orderBy(orderBy: String): this.type = throw new UnsupportedOperationException("issue [sql]")

  def limitAndOffset(limit: Long, offset: Long): this.type = throw new UnsupportedOperationException("issue [sql]")

  def build(): (String, Seq[Any]) = throw new UnsupportedOperationException("issue [sql]")
}

object SqlBuilder {

  sealed trait Dialect

  class H2Dialect extends Dialect

  class PostgreSqlDialect extends Dialect

  class MySqlDialect extends Dialect

  class OracleDialect extends Dialect
}
