/*
 * Four status constants, with ordinals running from ERROR at 0 to DELAYED at 3.
 */
package com.talvobex.pc.dm.data.access;

public enum StatusCode { ERROR, COMPLETE, UPDATED, DELAYED };
