#!/usr/bin/env python3
"""Stand-in for the kiosk device server, which can't be had here.

Keeps devices, pairing codes, config and print jobs in memory and answers the app's rpc calls,
POST /rpc/<name> with p_-prefixed JSON parameters, and these admin calls (JSON bodies):
  POST /admin/devices            {url, role, label, printerIp, camera, pin} -> {id, code}
  POST /admin/devices/<id>       change url, role, label, printerIp, camera, screenOn;
                                 {"reload": true} or {"wipe": true} bumps that sequence, {"revoke": true}
  POST /admin/devices/<id>/jobs  {kind, payload (an ePOS SOAP envelope)} -> {id}
  GET  /admin/devices/<id>       its config, the last error it reported, its jobs and their results
  POST /admin/version            {versionCode, apk (path of the APK file, served at /apk)}
Listens on 127.0.0.1, port DEVICE_PORT (default 8090).
"""
import json
import os
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(os.environ.get("DEVICE_PORT", "8090"))
CONFIG_KEYS = ("url", "role", "label", "printerIp", "camera", "screenOn")
lock = threading.Lock()
devices = {}  # id -> device
codes = {}  # unused pairing code -> device id
tokens = {}  # kd_ or pa_ token -> device id
version = {"versionCode": 0, "apk": ""}


def config(dev):
    return {**{k: dev[k] for k in CONFIG_KEYS}, "reloadSeq": dev["reloadSeq"], "wipeSeq": dev["wipeSeq"]}


def device(token, prefix):
    dev = devices.get(tokens.get(token)) if str(token).startswith(prefix) else None
    return None if dev is None or dev["revoked"] else dev


def rpc(name, p):
    if name == "kiosk_device_pair":
        dev = devices.get(codes.pop(str(p.get("p_code")), None))
        if dev is None:
            return {"ok": False}
        dev["token"], dev["printToken"] = "kd_" + secrets.token_hex(16), "pa_" + secrets.token_hex(16)
        tokens[dev["token"]] = tokens[dev["printToken"]] = dev["id"]
        return {"ok": True, "token": dev["token"], "printToken": dev["printToken"], "pin": dev["pin"], **config(dev)}
    if name == "kiosk_device_heartbeat":
        dev = device(p.get("p_token"), "kd_")
        if dev is None:
            return {"ok": False, "revoked": True}
        dev["lastError"] = p.get("p_error", "")
        return {"ok": True, "revoked": False, "wipe": False, **config(dev)}
    if name == "kiosk_app_version":
        return {"versionCode": version["versionCode"], "url": f"http://127.0.0.1:{PORT}/apk"}
    dev = device(p.get("p_token"), "pa_")
    if dev is None:
        return {"ok": False}
    if name == "kiosk_print_claim":
        jobs = [job for job in dev["jobs"] if job["state"] == "queued"]
        for job in jobs:
            job["state"] = "claimed"
        return {"ok": True, "jobs": [{k: job[k] for k in ("id", "kind", "payload")} for job in jobs]}
    if name == "kiosk_print_complete":
        for job in dev["jobs"]:
            if job["id"] == p.get("p_job_id"):
                job["state"], job["error"] = "ok" if p.get("p_ok") else "failed", p.get("p_error", "")
        return {"ok": True}
    return None


def admin(parts, body):
    if parts == ["devices"]:
        dev = {"id": str(len(devices) + 1), "url": "", "role": "", "label": "", "printerIp": "", "camera": False,
               "screenOn": True, "pin": "", "reloadSeq": 0, "wipeSeq": 0, "revoked": False, "lastError": "", "jobs": []}
        dev.update((k, body[k]) for k in (*CONFIG_KEYS, "pin") if k in body)
        code = f"{secrets.randbelow(10 ** 6):06d}"
        while code in codes:
            code = f"{secrets.randbelow(10 ** 6):06d}"
        devices[dev["id"]], codes[code] = dev, dev["id"]
        return {"id": dev["id"], "code": code}
    if parts == ["version"]:
        version.update(versionCode=int(body["versionCode"]), apk=body["apk"])
        return version
    dev = devices.get(parts[1]) if len(parts) > 1 and parts[0] == "devices" else None
    if dev is None:
        return None
    if parts[2:] == ["jobs"]:
        job = {"id": f"{dev['id']}-{len(dev['jobs']) + 1}", "kind": body.get("kind", "receipt"),
               "payload": body["payload"], "state": "queued", "error": ""}
        dev["jobs"].append(job)
        return {"id": job["id"]}
    if body is None:
        return dev
    dev.update((k, body[k]) for k in CONFIG_KEYS if k in body)
    dev["reloadSeq"] += bool(body.get("reload"))
    dev["wipeSeq"] += bool(body.get("wipe"))
    dev["revoked"] |= bool(body.get("revoke"))
    return config(dev)


class Handler(BaseHTTPRequestHandler):
    def answer(self, data, content_type="application/json"):
        if data is None:
            data, self.status = {"error": "not found"}, 404
        data = data if isinstance(data, bytes) else json.dumps(data).encode()
        self.send_response(getattr(self, "status", 200))
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        parts = self.path.strip("/").split("/")
        if parts == ["apk"] and version["apk"]:
            with open(version["apk"], "rb") as apk:
                return self.answer(apk.read(), "application/vnd.android.package-archive")
        with lock:
            self.answer(admin(parts[1:], None) if parts[0] == "admin" and len(parts) == 3 else None)

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            self.status = 400
            return self.answer({"error": "no JSON"})
        parts = self.path.strip("/").split("/")
        with lock:
            if parts[0] == "rpc" and len(parts) == 2:
                self.answer(rpc(parts[1], body))
            else:
                self.answer(admin(parts[1:], body) if parts[0] == "admin" else None)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
