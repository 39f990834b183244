/*
 * Declares an empty class with no fields, methods or base type.
 */
package com.dalvono.tsxt_parent.service;

public class PushMsgReceiver {

}
