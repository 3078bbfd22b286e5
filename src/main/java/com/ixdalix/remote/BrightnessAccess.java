package com.ixdalix.remote;

import org.json.JSONObject;

/**
 * status passes the xbh and active flags through as given. set takes a percentage.
 */
interface BrightnessAccess { JSONObject status(boolean xbh, boolean active) throws Exception; void set(int percent) throws Exception; }
