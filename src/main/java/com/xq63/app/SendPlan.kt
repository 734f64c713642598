package com.xq63.app

/** Gönderilecek pencere + o an çekilmiş özet. */
data class SendPlan(val summary: ChatSummary?, val window: List<Msg>, val start: Int)
