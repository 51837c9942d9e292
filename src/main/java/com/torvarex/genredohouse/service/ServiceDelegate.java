package com.torvarex.genredohouse.service;

import com.torvarex.genredohouse.network.RetData;

/**
 * Receives a service's result: the reply (null on a network failure), success, the message, the
 * id the service was made with and the request's func type.
 */
public interface ServiceDelegate {
	void serviceDataBack(RetData data, boolean isSuc, String msg, int serviceId, int funcType);
}
