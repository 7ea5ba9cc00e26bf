package com.adsdk.oxadjustplugin

/**
 * The type of OxAdjustPlugin.callback. The plug-in makes no calls into it, so it has no members.
 */
interface Callback
