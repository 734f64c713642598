package com.xq63.app

// Açılış akışının adımları.
enum class Step { LANGUAGE, INVITE, CONSENT, MAIN }
