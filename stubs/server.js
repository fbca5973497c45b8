// Stand-in for the real server (which is not part of this project): keeps everything in memory and
// follows ../shared/API.md. Usage: node server.js [port]
const http = require('http');
const crypto = require('crypto');

const tokens = new Map(), calls = new Map(), lines = new Map();
const NAME = '이름을 입력해 주세요.', PARENT = '부모님을 찾을 수 없어요.', CALL = '통화를 찾을 수 없어요.';
let seq = 0;
const rid = () => crypto.randomBytes(12).toString('hex');
const fail = (status, error, headers) => { throw { status, error, headers }; };
const blank = (s) => typeof s !== 'string' || !s.trim();
const own = (o, k) => (Object.hasOwn(o, k) ? o[k] : null);
const reply = (res, status, body, headers) =>
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', ...headers }).end(JSON.stringify(body));

function addParent(family, name) {
  const p = { id: String(++seq), name: name.trim(), rows: [], places: [], wait: null, lastWait: 0, line: null, waiting: [] };
  family.parents.push(p);
  return p;
}

const findParent = (family, id) => family.parents.find((p) => p.id === String(id));

const rad = Math.PI / 180;
function distance(a, b) {
  const h = Math.sin((b.lat - a.lat) * rad / 2) ** 2 +
    Math.cos(a.lat * rad) * Math.cos(b.lat * rad) * Math.sin((b.lon - a.lon) * rad / 2) ** 2;
  return 12742000 * Math.asin(Math.sqrt(Math.min(1, Math.max(0, h))));
}

// A box (a call for the family, a line for the phone) holds a message queue and pending long polls.
// Messages leave the queue only when written to a live response; `force` answers every poll.
function flush(box, force) {
  while (box.polls.length && (box.queue.length || force)) {
    const p = box.polls.shift();
    clearTimeout(p.timer);
    if (!p.res.destroyed) reply(p.res, 200, { messages: box.queue.splice(0) });
  }
}

function push(box, message) {
  box.queue.push(message);
  flush(box);
}

function poll(box, res) {
  const p = { res }, drop = () => { clearTimeout(p.timer); box.polls = box.polls.filter((x) => x !== p); };
  p.timer = setTimeout(() => { drop(); reply(res, 200, { messages: [] }); }, 30000);
  res.on('close', drop);
  box.polls.push(p);
  flush(box);
}

function join(line, call) {
  call.line = line;
  line.calls.add(call);
  line.queue.push(...call.early.splice(0));
  flush(line);
  push(call, { type: 'status', status: 'open' });
}

function startLine(p) {
  const line = { id: rid(), parent: p, calls: new Set(), queue: [], polls: [] };
  lines.set(line.id, line);
  p.line = line;
  p.waiting.splice(0).forEach((c) => join(line, c));
  return line;
}

function answerWait(p, body) {
  clearTimeout(p.wait.timer);
  reply(p.wait.res, 200, body);
  p.wait = null;
  p.lastWait = Date.now();
}

function endCall(c, reason) {
  if (c.ended) return;
  c.ended = true;
  if (c.line) c.line.calls.delete(c);
  else c.parent.waiting.splice(c.parent.waiting.indexOf(c), 1);
  if (reason) c.queue.push({ type: 'status', status: 'ended', reason });
  flush(c, true);
}

const family = {
  create(b) {
    if (blank(b.name)) fail(400, NAME);
    const token = rid(), f = { parents: [] };
    addParent(f, b.name);
    tokens.set(token, { family: f });
    return { token };
  },
  invite(b, t) {
    if (blank(b.name)) fail(400, NAME);
    const code = rid();
    tokens.set(code, { family: t.family, parent: addParent(t.family, b.name) });
    return { code };
  },
  'watch-invite'(b, t) {
    const code = rid();
    tokens.set(code, { family: t.family, parent: t.family.parents[0] });
    return { code };
  },
  day(b, t, q) {
    const date = q.get('date') || new Date(Date.now() + 9 * 3600000).toISOString().slice(0, 10);
    const from = Date.parse(`${date}T00:00:00+09:00`);
    if (!/^\d{4}-\d\d-\d\d$/.test(date) || isNaN(from)) fail(400, '날짜가 올바르지 않아요.');
    const ps = t.family.parents, p = findParent(t.family, q.get('parent')) || ps[0];
    const locations = p.rows.filter((r) => r.at >= from && r.at < from + 86400000);
    const visits = p.places.flatMap((place) => {
      const inside = locations.filter((r) => distance(r.value, place) <= place.radius);
      return inside.length ? [{ place: place.id, firstAt: inside[0].at, lastAt: inside[inside.length - 1].at }] : [];
    });
    return { parents: ps.map(({ id, name }) => ({ id, name })), parent: p.id, locations, places: p.places, visits };
  },
  places(b, t) {
    if (!['create', 'edit', 'remove'].includes(b.action)) fail(400, '요청을 읽을 수 없어요.');
    if (b.action !== 'remove' && blank(b.name)) fail(400, NAME);
    const p = findParent(t.family, b.parent) || fail(404, PARENT);
    const fields = { name: b.name?.trim(), lat: b.lat, lon: b.lon, radius: b.radius };
    if (b.action === 'create') p.places.push({ id: String(++seq), ...fields });
    else {
      const i = p.places.findIndex((x) => x.id === String(b.id));
      if (i < 0) fail(404, '장소를 찾을 수 없어요.');
      if (b.action === 'edit') Object.assign(p.places[i], fields);
      else p.places.splice(i, 1);
    }
    return {};
  },
  notice(b, t) {
    t.notice = b.version;
    return { notice: b.version };
  },
  ice: () => ({ urls: ['turn:127.0.0.1:3478?transport=udp'], username: rid(), credential: rid(), ttl: 600 }),
  listen(b, t) {
    const p = findParent(t.family, b.parent) || fail(404, PARENT);
    if (!p.wait && Date.now() - p.lastWait > 60000) fail(409, '부모님 폰이 지금 응답할 수 없어요.');
    const c = { id: rid(), family: t.family, parent: p, queue: [], polls: [], early: [], line: null, ended: false };
    calls.set(c.id, c);
    if (p.line) join(p.line, c);
    else {
      p.waiting.push(c);
      if (p.wait) answerWait(p, { listen: startLine(p).id });
    }
    return { id: c.id };
  },
  live(b, t, q, res) {
    const c = calls.get(b.id);
    if (!c || c.family !== t.family) fail(404, CALL);
    const send = c.ended ? [] : b.send || [];
    send.forEach((m) => (c.line ? c.line.queue : c.early).push({ ...m, id: c.id }));
    if (c.line) flush(c.line);
    if (send.some((m) => m.type === 'stop')) endCall(c);
    poll(c, res);
    if (c.ended) flush(c, true);
  },
};

const phone = {
  location(b, t) {
    const rows = t.parent.rows;
    rows.push({ at: b.at, value: { lat: b.lat, lon: b.lon, accuracy: b.accuracy } });
    rows.sort((x, y) => x.at - y.at);
    return {};
  },
  'listen-wait'(b, t, q, res) {
    const p = t.parent;
    if (p.wait) fail(429, '이미 기다리는 중이에요.', { 'Retry-After': '5' });
    p.lastWait = Date.now();
    if (p.line) return { live: p.line.calls.size };
    if (p.waiting.length) return { listen: startLine(p).id };
    const w = p.wait = { res, timer: setTimeout(() => answerWait(p, {}), 30000) };
    res.on('close', () => {
      if (p.wait !== w) return;
      clearTimeout(w.timer);
      p.wait = null;
      p.lastWait = Date.now();
    });
  },
  live(b, t, q, res) {
    const line = lines.get(b.line), send = b.send || [];
    if (!line || line.parent !== t.parent) fail(404, CALL);
    const to = send.map((m) => calls.get(m.id));
    if (to.some((c) => !c || c.line !== line)) fail(404, CALL);
    send.forEach(({ id, ...m }, i) => to[i].ended || to[i].queue.push(m));
    send.forEach((m, i) => (m.type === 'close' ? endCall(to[i], m.tell) : flush(to[i])));
    poll(line, res);
  },
  'listen-end'(b, t) {
    const line = lines.get(b.id);
    if (!line || line.parent !== t.parent) fail(404, CALL);
    lines.delete(line.id);
    t.parent.line = null;
    for (const c of [...line.calls]) endCall(c, b.reason === 'stop' ? 'parent' : 'unavailable');
    flush(line, true);
    return {};
  },
};

const port = Number(process.argv[2]) || 3039;
http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1'), name = url.pathname.slice('/api/mobile/'.length);
  let raw = '';
  req.setEncoding('utf8').on('data', (d) => (raw += d)).on('end', () => {
    try {
      if (!url.pathname.startsWith('/api/mobile/') || !(own(family, name) || own(phone, name))) fail(404, '찾을 수 없어요.');
      const t = tokens.get((req.headers.authorization || '').replace(/^Bearer /, ''));
      const fn = own(name === 'create' ? family : !t ? {} : t.parent ? phone : family, name);
      if (!fn) fail(401, '다시 연결해 주세요.');
      let b;
      try { b = raw ? JSON.parse(raw) : {}; } catch { b = null; }
      if (!b || typeof b !== 'object' || Array.isArray(b)) fail(400, '요청을 읽을 수 없어요.');
      const out = fn(b, t, url.searchParams, res);
      if (out) reply(res, 200, out);
    } catch (e) {
      reply(res, e.status || 500, { error: e.error || '서버에 문제가 생겼어요.' }, e.headers);
    }
  });
}).listen(port, '127.0.0.1', () => console.log(`listening on 127.0.0.1:${port}`));
