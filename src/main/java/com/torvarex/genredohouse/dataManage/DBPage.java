package com.torvarex.genredohouse.dataManage;

import com.torvarex.genredohouse.base.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a local query. dataList stays an empty list when the query fails.
 */
public class DBPage {
	private List<DataRow> dataList = new ArrayList<DataRow>();
	private int totalLine;
	private int totalPage;

	public List<DataRow> getDataList() {
		return dataList;
	}

	public void setDataList(List<DataRow> dataList) {
		this.dataList = dataList;
	}

	public int getTotalLine() {
		return totalLine;
	}

	public void setTotalLine(int totalLine) {
		this.totalLine = totalLine;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
}
