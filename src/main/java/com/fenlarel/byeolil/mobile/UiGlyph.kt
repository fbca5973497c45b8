package com.fenlarel.byeolil.mobile

/** 화면에 쓰는 아이콘과 그 그림. */
enum class UiGlyph(val resource: Int) {
    Map(R.drawable.ui_map_pin),
    Next(R.drawable.ui_chevron_right),
    Back(R.drawable.ui_chevron_left),
    Home(R.drawable.ui_house),
    Visit(R.drawable.ui_footprints),
    Delete(R.drawable.ui_triangle_alert),
    Alert(R.drawable.ui_triangle_alert),
    Route(R.drawable.ui_route),
    Refresh(R.drawable.ui_refresh_cw),
    Calendar(R.drawable.ui_calendar_days),
    Users(R.drawable.ui_users),
    Settings(R.drawable.ui_settings),
    Invite(R.drawable.ui_link),
    Watch(R.drawable.ui_watch),
    Phone(R.drawable.ui_phone),
    Info(R.drawable.ui_info),
    Listen(R.drawable.ui_audio_lines),
    Live(R.drawable.ui_radio),
}
