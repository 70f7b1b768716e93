package com.wm.edi.standard.tradacoms;

import wm.b2b.editn.db.DBConst;

/**
 * The control number limits TRADACOMS control numbers are checked against (those of DBConst).
 */
public class Constants extends DBConst
{
}
