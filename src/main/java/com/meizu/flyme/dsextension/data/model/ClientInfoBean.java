package com.meizu.flyme.dsextension.data.model;

/**
 * The value of a client-info answer; nothing reads its members yet.
 */
public class ClientInfoBean {
}
