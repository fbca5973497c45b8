package com.fenlarel.byeolil.mobile

// 지도 페이지로 데이터를 넘기는 공유 상자.
// ready — 받을 준비가 되었는지. data — 넘길 문구.
class MapFeed { var ready = false; var data = "" }
