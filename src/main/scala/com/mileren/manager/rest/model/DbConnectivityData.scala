package com.mileren.manager.rest.model

/**
 * The tables of a database as DbService reads them, and whether the call ran on the only, local
 * manager.
 */
case class DbConnectivityData(isLocalManager: Boolean, tables: List[DbTableInfo])

case class DbTableInfo(name: String,
                       suggestedPojoClassName: String,
                       schema: Option[String],
                       catalog: Option[String],
                       `type`: String,
                       columns: List[DbTableColumnInfo],
                       indexes: Option[List[DbTableIndexInfo]],
                       primaryKeys: Option[List[String]])

case class DbTableColumnInfo(name: String, suggestedFieldName: String, `type`: String)

case class DbTableIndexInfo(name: String, columns: List[String])
