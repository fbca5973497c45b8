const config = __CONFIG__;
const seoul = [37.5665, 126.9780];
const map = L.map('map', { zoomControl: !config.compact }).setView(seoul, 11);
if (config.tiles) {
  L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png', {
    maxZoom: 19,
    attribution: '&copy; <a href="https://www.openstreetmap.org/copyright">OpenStreetMap</a>',
  }).addTo(map);
}
const drawn = L.layerGroup().addTo(map);
let placed = false;

function setData(data) {
  drawn.clearLayers();
  const points = [];
  for (const path of data.paths) {
    const line = path.map((p) => [p[0], p[1]]);
    L.polyline(line, { color: '#2563eb', weight: 4 }).addTo(drawn);
    points.push(...line);
  }
  const pin = data.pin && [data.pin[0], data.pin[1]];
  if (pin) {
    if (config.radius > 0) L.circle(pin, { radius: config.radius, weight: 1 }).addTo(drawn);
    const marker = data.avatar
      ? L.marker(pin, { icon: L.divIcon({
          className: '',
          html: '<img src="' + data.avatar + '" style="width:40px;height:40px;border-radius:50%;border:2px solid #fff">',
          iconSize: [44, 44],
          tooltipAnchor: [0, -22],
        }) })
      : L.circleMarker(pin, { radius: 8, color: '#fff', weight: 2, fillColor: '#ef4444', fillOpacity: 1 });
    if (data.caption) {
      marker.bindTooltip(document.createTextNode(data.caption), { permanent: true, direction: 'top', offset: [0, -8] });
    }
    marker.addTo(drawn);
    points.push(pin);
  }
  if (config.live && pin) {
    map.setView(pin, placed ? map.getZoom() : 16);
    placed = true;
  } else if (points.length) {
    map.fitBounds(points, { padding: [32, 32], maxZoom: 17 });
  } else {
    map.setView(seoul, 11);
  }
}
