/* MiniBoardX web editor: shared helpers for every page. No dependencies. */
'use strict';

var CSRF_KEY = 'mbx.csrf';

function $(selector) { return document.querySelector(selector); }

/** Escapes text for use inside HTML content and quoted attributes. */
function esc(value) {
  return String(value == null ? '' : value).replace(/[&<>"']/g, function (c) {
    return { '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' }[c];
  });
}

/** The CSRF token from the login answer, or fetched once from /api/status when missing. */
async function csrfToken() {
  var token = sessionStorage.getItem(CSRF_KEY);
  if (token !== null) return token;
  var status = await api('/api/status');
  sessionStorage.setItem(CSRF_KEY, status.csrf || '');
  return status.csrf || '';
}

/**
 * fetch() wrapper. options.body that is not a string is sent as JSON; a body implies POST.
 * Every POST but the login carries X-CSRF-Token. A 401 (except on login) leads to /login. Returns parsed JSON or text; a non-2xx answer throws an Error with
 * .status and .data, its message taken from the answer's "error" field.
 */
async function api(path, options) {
  options = options || {};
  var method = (options.method || (options.body !== undefined ? 'POST' : 'GET')).toUpperCase();
  var headers = Object.assign({}, options.headers);
  var body = options.body;
  if (body !== undefined && typeof body !== 'string') {
    body = JSON.stringify(body);
    headers['Content-Type'] = 'application/json';
  }
  if (method === 'POST' && path !== '/api/login') headers['X-CSRF-Token'] = await csrfToken();
  var res = await fetch(path, { method: method, headers: headers, body: body, credentials: 'same-origin' });
  if (res.status === 401 && path !== '/api/login') {
    sessionStorage.removeItem(CSRF_KEY);
    location.href = '/login';
    throw new Error('Authentication required');
  }
  var type = res.headers.get('Content-Type') || '';
  var data = type.indexOf('json') >= 0 ? await res.json() : await res.text();
  if (!res.ok) {
    var error = new Error((data && data.error) || (typeof data === 'string' && data) || 'Request failed (' + res.status + ')');
    error.status = res.status;
    error.data = data;
    throw error;
  }
  return data;
}

function post(path, body) { return api(path, { method: 'POST', body: body === undefined ? {} : body }); }

/** Shows a message in #msg (created at the top of <main> when missing); kind: 'ok' or 'error'. */
function note(text, kind) {
  var box = $('#msg');
  if (!box) {
    box = document.createElement('div');
    box.id = 'msg';
    var main = $('main') || document.body;
    main.insertBefore(box, main.firstChild);
  }
  box.className = 'msg ' + (kind || 'ok');
  box.textContent = text || '';
  box.hidden = !text;
}

function fail(error) { note(error && error.message ? error.message : String(error), 'error'); }

/** Runs an async handler, disabling the button while it works and showing any error. */
function guard(handler, button) {
  if (button) button.disabled = true;
  return Promise.resolve().then(handler).catch(fail).then(function () { if (button) button.disabled = false; });
}

function onClick(selector, handler) {
  var el = $(selector);
  if (el) el.addEventListener('click', function () { guard(handler, el); });
}

/** Delegated clicks on [data-act] buttons inside a container: handlers[act](button.dataset). */
function onAction(selector, handlers) {
  $(selector).addEventListener('click', function (event) {
    var button = event.target.closest('[data-act]');
    if (button && handlers[button.dataset.act]) guard(function () { return handlers[button.dataset.act](button.dataset); }, button);
  });
}

function fmtDate(value) {
  if (value === null || value === undefined || value === '' || value === 0) return '—';
  var n = Number(value);
  if (!isNaN(n)) return new Date(n < 1e11 ? n * 1000 : n).toLocaleString();
  var date = new Date(value);
  return isNaN(date.getTime()) ? String(value) : date.toLocaleString();
}

function fmtSize(bytes) {
  bytes = Number(bytes) || 0;
  return bytes < 1024 ? bytes + ' B' : (bytes / 1024).toFixed(1) + ' KB';
}

function yesNo(flag) { return '<span class="badge ' + (flag ? 'yes' : 'no') + '">' + (flag ? 'yes' : 'no') + '</span>'; }

/** Value as escaped HTML: booleans as badges, lists joined, objects as JSON. */
function fmt(value) {
  if (typeof value === 'boolean') return yesNo(value);
  if (value === null || value === undefined || value === '') return '<span class="muted">—</span>';
  if (Array.isArray(value)) return esc(value.map(function (v) { return typeof v === 'object' ? JSON.stringify(v) : v; }).join(', '));
  if (typeof value === 'object') return esc(JSON.stringify(value));
  return esc(value);
}

/** A two-column table of an object's entries, skipping the listed keys. */
function kvTable(obj, skip) {
  skip = skip || [];
  var rows = Object.keys(obj || {}).filter(function (k) { return skip.indexOf(k) < 0; }).map(function (k) {
    return '<tr><th>' + esc(k) + '</th><td>' + fmt(obj[k]) + '</td></tr>';
  });
  return '<table class="kv">' + (rows.join('') || '<tr><td class="muted">No data</td></tr>') + '</table>';
}

/** A table with a header row; rows are arrays of ready HTML cells. */
function table(headers, rows, empty) {
  var head = '<tr>' + headers.map(function (h) { return '<th>' + esc(h) + '</th>'; }).join('') + '</tr>';
  var body = rows.length ? rows.map(function (r) { return '<tr><td>' + r.join('</td><td>') + '</td></tr>'; }).join('')
    : '<tr><td colspan="' + headers.length + '" class="muted">' + esc(empty || 'Nothing here yet') + '</td></tr>';
  return '<table>' + head + body + '</table>';
}

var MC_COLORS = {
  '0': '#000000', '1': '#0000aa', '2': '#00aa00', '3': '#00aaaa', '4': '#aa0000', '5': '#aa00aa',
  '6': '#ffaa00', '7': '#aaaaaa', '8': '#555555', '9': '#5555ff', 'a': '#55ff55', 'b': '#55ffff',
  'c': '#ff5555', 'd': '#ff55ff', 'e': '#ffff55', 'f': '#ffffff'
};

/**
 * Minecraft formatted text to escaped HTML spans: §0-§f, §k §l §m §n §o, §r, and §x§R§R§G§G§B§B.
 * With amp set, '&' codes and &#RRGGBB (as written in config.yml) are read as well.
 */
function mc(text, amp) {
  text = String(text == null ? '' : text);
  if (amp) text = text.replace(/&#([0-9a-f]{6})/gi, function (m, hex) { return '\u00a7x' + hex.replace(/./g, '\u00a7$&'); })
    .replace(/&([0-9a-fk-orx])/gi, '\u00a7$1');
  var out = '', buffer = '', color = '', style = {};
  function flush() {
    if (!buffer) return;
    var css = (color ? 'color:' + color + ';' : '') + (style.l ? 'font-weight:bold;' : '') + (style.o ? 'font-style:italic;' : '') +
      (style.n || style.m ? 'text-decoration:' + (style.n ? 'underline ' : '') + (style.m ? 'line-through' : '') + ';' : '');
    out += '<span' + (css ? ' style="' + css + '"' : '') + (style.k ? ' class="obf"' : '') + '>' + esc(buffer) + '</span>';
    buffer = '';
  }
  for (var i = 0; i < text.length; i++) {
    var c = text[i], code = (text[i + 1] || '').toLowerCase();
    if (c !== '\u00a7' || !code) { buffer += c; continue; }
    var hex = code === 'x' && /^(\u00a7[0-9a-f]){6}$/i.test(text.substr(i + 2, 12));
    if (hex || MC_COLORS[code] || code === 'r') {
      flush();
      style = {};
      color = hex ? '#' + text.substr(i + 2, 12).replace(/\u00a7/g, '') : (MC_COLORS[code] || '');
      i += hex ? 13 : 1;
    } else if ('klmno'.indexOf(code) >= 0) {
      flush();
      style[code] = true;
      i++;
    } else {
      buffer += c;
    }
  }
  flush();
  return out;
}

var NAV = [['/dashboard', 'Dashboard'], ['/editor', 'Editor'], ['/preview', 'Preview'], ['/raw', 'Raw YAML'],
  ['/settings', 'Settings'], ['/database', 'Database'], ['/players', 'Players'], ['/audit', 'Audit'],
  ['/backups', 'Backups'], ['/compatibility', 'Compatibility'], ['/about', 'About']];

async function logout() {
  try { await api('/api/logout', { method: 'POST' }); } catch (ignored) { /* leaving anyway */ }
  sessionStorage.removeItem(CSRF_KEY);
  location.href = '/login';
}

/** Draws the navigation bar at the top of every page except the login page. */
document.addEventListener('DOMContentLoaded', function () {
  if (document.body.classList.contains('login')) return;
  var nav = document.createElement('nav');
  nav.innerHTML = '<strong>MiniBoardX</strong>' + NAV.map(function (item) {
    return '<a href="' + item[0] + '"' + (location.pathname === item[0] ? ' class="active"' : '') + '>' + esc(item[1]) + '</a>';
  }).join('') + '<button type="button" id="logout">Logout</button>';
  document.body.insertBefore(nav, document.body.firstChild);
  $('#logout').addEventListener('click', logout);
});
