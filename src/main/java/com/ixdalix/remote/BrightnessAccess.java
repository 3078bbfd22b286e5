package com.ixdalix.remote;

import org.json.JSONObject;

/**
 * status passes the shell access and granted flags through as given. set takes a percentage.
 */
interface BrightnessAccess { JSONObject status(boolean access, boolean granted) throws Exception; void set(int percent) throws Exception; }
