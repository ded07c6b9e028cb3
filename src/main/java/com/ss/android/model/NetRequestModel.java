package com.ss.android.model;

/** A network request kept for a later retry (the type of SSDBHelper's net-request cache hooks). */
public class NetRequestModel {
}
