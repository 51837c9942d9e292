/*
 * Base for request services: holds a service id and an optional delegate. Every result goes to the
 * delegate tagged with that id and a per-request function type.
 */
package com.torvarex.genredohouse.service;

import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.dataManage.BaseDao;
import com.torvarex.genredohouse.network.RetData;

public abstract class BaseService extends BaseDao {
	int serviceId=0;
	ServiceDelegate delegate;
	
	public BaseService(int srvId,ServiceDelegate deleg) {
		super(DeviceHelper.appContext);
		serviceId=srvId;
		delegate=deleg;
	}
	
	protected void sendDataBack(boolean isSuc,RetData retData, String msg, int funcType){
		// With a null delegate, results are dropped.
		if(delegate!=null)
			delegate.serviceDataBack(retData, isSuc, msg, serviceId, funcType);
	}
}
