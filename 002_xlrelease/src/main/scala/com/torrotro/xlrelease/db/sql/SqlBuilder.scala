package com.torrotro.xlrelease.db.sql

/**
 * Builds one SQL statement for a dialect; build() gives the SQL and its parameters in placeholder
 * order.
 */
abstract class SqlBuilder(dialect: SqlBuilder.Dialect) {

  private var order: Option[String] = None
  private var page: Option[(Long, Long)] = None

  /**
   * The statement without its order and page, with its parameters.
   */
  protected def select: (String, Seq[Any])

  def orderBy(orderBy: String): this.type = {
    order = Some(orderBy)
    this
  }

  def limitAndOffset(limit: Long, offset: Long): this.type = {
    page = Some((limit, offset))
    this
  }

  def build(): (String, Seq[Any]) = {
    val (sql, params) = select
    val ordered = order.fold(sql)(o => s"$sql order by $o")
    page.fold((ordered, params)) { case (limit, offset) => dialect.limitAndOffset(ordered, params, limit, offset) }
  }
}

object SqlBuilder {

  sealed trait Dialect {
    def limitAndOffset(sql: String, params: Seq[Any], limit: Long, offset: Long): (String, Seq[Any]) =
      (s"$sql limit ? offset ?", params :+ limit :+ offset)
  }

  class H2Dialect extends Dialect

  class PostgreSqlDialect extends Dialect

  class MySqlDialect extends Dialect

  /**
   * Pages with ROWNUM: the statement is wrapped in "select * from (...)".
   */
  class OracleDialect extends Dialect {
    override def limitAndOffset(sql: String, params: Seq[Any], limit: Long, offset: Long): (String, Seq[Any]) =
      (s"select * from (select a.*, ROWNUM rnum from ($sql) a where ROWNUM <= ?) where rnum > ?", params :+ (offset + limit) :+ offset)
  }
}
