// Stand-in for the fleet API server, which can't be had here: a small working replacement with
// no dependency beyond Node. Usage: node server.js PORT DATA_FILE (see fleet-data.json).
// Drivers and trips are read from the data file and kept in memory; trips move NEW -> STARTED ->
// ENDED through updateConsignment; received GPS points are kept per driver.
'use strict';
const http = require('http');
const fs = require('fs');

const [port, dataFile] = process.argv.slice(2);
if (!port || !dataFile) {
  console.error('usage: node server.js PORT DATA_FILE');
  process.exit(2);
}
const data = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
const gpsByDriver = new Map();

const ok = (result) => ({ success: true, errorMessage: null, data: result });
const fail = (message) => ({ success: false, errorMessage: message });
const publicTrip = ({ status, ...trip }) => trip;

function getByPhoneNumber(query) {
  const driver = data.drivers.find((d) => d.phoneNumber === query.get('number'));
  return driver ? ok(driver) : fail(`No driver with phone number ${query.get('number')}`);
}

function getLatestTrip(query) {
  const driverId = Number(query.get('driverId'));
  const open = data.trips
    .filter((t) => t.driverId === driverId && t.status !== 'ENDED')
    .sort((a, b) => b.startTimeInSecs - a.startTimeInSecs);
  return open.length ? ok(publicTrip(open[0])) : fail(`No open trip for driver ${query.get('driverId')}`);
}

const NEXT = { START: ['NEW', 'STARTED'], END: ['STARTED', 'ENDED'] };

function updateConsignment(body) {
  const trip = data.trips.find((t) => t.consignmentId === body.consignmentId);
  if (!trip) return fail(`Unknown consignment ${body.consignmentId}`);
  const step = NEXT[body.action];
  if (!step) return fail(`Unknown action ${body.action}`);
  if (trip.status !== step[0]) {
    return fail(`Consignment ${trip.consignmentId} is ${trip.status}, it can't take ${body.action}`);
  }
  trip.status = step[1];
  trip[body.action === 'START' ? 'started' : 'ended'] = { lat: body.lat, lng: body.lng, actionTime: body.actionTime };
  return ok(null);
}

function publishGps(body) {
  if (!Array.isArray(body.gpsList) || body.gpsList.length === 0) return fail('gpsList is empty');
  const counts = new Map();
  for (const point of body.gpsList) {
    if (!gpsByDriver.has(point.driverId)) gpsByDriver.set(point.driverId, []);
    gpsByDriver.get(point.driverId).push(point);
    counts.set(point.driverId, (counts.get(point.driverId) || 0) + 1);
  }
  for (const [driverId, count] of counts) {
    console.log(`publishGps: received ${count} points from driver ${driverId} (${gpsByDriver.get(driverId).length} kept)`);
  }
  return ok(null);
}

const routes = {
  'GET /driver/getByPhoneNumber': (query) => getByPhoneNumber(query),
  'GET /driver/getLatestTrip': (query) => getLatestTrip(query),
  'POST /driver/updateConsignment': (query, body) => updateConsignment(body),
  'POST /driver/publishGps': (query, body) => publishGps(body),
};

http.createServer((req, res) => {
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const route = routes[`${req.method} ${url.pathname}`];
    let status = 200;
    let answer;
    try {
      answer = route ? route(url.searchParams, raw ? JSON.parse(raw) : {}) : (status = 404, fail(`No route ${url.pathname}`));
    } catch (e) {
      status = 400;
      answer = fail(`Bad request: ${e.message}`);
    }
    console.log(`${req.method} ${req.url} -> ${JSON.stringify(answer)}`);
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer));
  });
}).listen(Number(port), '127.0.0.1', () => console.log(`fleet API stand-in on http://127.0.0.1:${port}/`));
