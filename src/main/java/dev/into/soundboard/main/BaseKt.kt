@file:JvmName("BaseKt")

package dev.into.soundboard.main

/**
 * Either this SKU or SKU_DONATE_5 counts as removing ads when purchases are restored.
 */
const val SKU_REMOVE_ADS = "remove_ads"
const val SKU_DONATE_5 = "donate_5"
const val SKU_SUB_1 = "sub_1"
const val SKU_SUB_2 = "sub_2"
const val SKU_SUB_3 = "sub_3"
const val SKU_SUB_4 = "sub_4"
const val SKU_SUB_5 = "sub_5"
const val SKU_SUPPORT_10 = "support_developer_10"
const val SKU_SUPPORT_5 = "support_developer_5"
const val SKU_SUPPORT_MONTHLY = "support_dev_monthly"
/**
 * Request code passed to the update flow; must not collide with other request codes handled by
 * this activity.
 */
const val APP_UPDATE_REQUEST = 111


/**
 * Remote Config keys, read as booleans through isEnabledWith; defaults come from
 * remote_config_defaults.
 */
const val RC_LIVEPLAY = "liveplay_enabled"
const val RC_HAS_FEATURED = "has_featured"
const val RC_ADS_ENABLED = "ads_enabled"
const val RC_TAGS = "tags_enabled"
const val RC_INTODEV_APP = "intodev_app"
const val RC_HAS_IMPORTS = "has_imports"
const val RC_REQUEST = "request_enabled"
const val RC_HAS_SUBSCRIPTION = "subscription_enabled"
