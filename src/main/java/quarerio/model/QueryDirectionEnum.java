/*
 * Selects whether a query fetches older or newer data.
 */
package quarerio.model;

public enum QueryDirectionEnum{
	
	/* 查询较旧的数据 */
	QUERY_OLD,
	
	/* 查询较新的数据 */
	QUERY_NEW
	
}
