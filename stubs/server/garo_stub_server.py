#!/usr/bin/env python3
"""Stand-in for the app's backend server, which can't be had here.

It serves exactly what data/ApiClient.kt calls, with the JSON keys of the app's DTOs
(data/*.kt), keeps what is posted in memory and builds GET /api/overview from it.
Whatever only the real server computes (recovery, strain, PMC, VDOT paces, biological age,
tag impact) is left out, so the app decodes it at the DTOs' defaults.

Start: python3 stubs/server/garo_stub_server.py --port 8798
Standard library only; binds 127.0.0.1.
"""

import argparse
import json
import threading
from datetime import date, datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

REQUIRED = object()  # marks a DTO property without a default

# Request bodies: JSON key -> (kind, default). Keys and defaults follow the Kotlin DTOs.
EXERCISE = {  # HealthConnectExerciseDto
    "external_id": ("str", REQUIRED),
    "started_at": ("iso", REQUIRED),
    "ended_at": ("iso", REQUIRED),
    "type": ("str", REQUIRED),
    "title": ("str", REQUIRED),
    "duration_sec": ("int", REQUIRED),
    "avg_hr": ("int", None),
    "distance_m": ("num", None),
}
INGEST = {  # HealthConnectIngestPayload
    "device_name": ("str", "vivo X300 Ultra + GTR 4 New"),
    "synced_at": ("iso", REQUIRED),
    "hr_samples": ("pairs", []),
    "resting_hr": ("int", None),
    "hrv_rmssd": ("num", None),
    "resp_rate": ("num", None),
    "steps": ("int", None),
    "sleep_total_min": ("int", None),
    "sleep_deep_min": ("int", None),
    "sleep_rem_min": ("int", None),
    "sleep_light_min": ("int", None),
    "sleep_awake_min": ("int", None),
    "sleep_start_iso": ("iso", None),
    "sleep_end_iso": ("iso", None),
    "spo2": ("int", None),
    "calories": ("int", None),
    "weight_kg": ("num", None),
    "exercises": ("exercises", []),
}
JOURNAL = {"tags": ("tags", REQUIRED)}  # JournalPostBody
CHECKIN = {"morning_heel_pain": ("int", REQUIRED), "weight_kg": ("num", None)}  # CheckinPostBody
STRENGTH = {  # StrengthPostBody
    "exercise": ("str", REQUIRED),
    "sets": ("int", REQUIRED),
    "reps": ("int", REQUIRED),
    "load_kg": ("num", REQUIRED),
}
WORKOUT = {  # WorkoutPostBody
    "started_at": ("iso", REQUIRED),
    "ended_at": ("iso", REQUIRED),
    "type": ("str", "coach"),
    "title": ("str", REQUIRED),
    "duration_sec": ("int", REQUIRED),
    "source": ("str", "garo_bio_android"),
}
WEIGHT = {"weight_kg": ("num", REQUIRED)}  # WeightPostBody
# Single readings of an ingest, counted with its HR samples and exercises as the channel's records.
READINGS = ("resting_hr", "hrv_rmssd", "resp_rate", "steps", "sleep_total_min", "spo2", "calories", "weight_kg")


KINDS = {  # kind -> how a 400 reply names it
    "int": "an integer",
    "num": "a number",
    "str": "a string",
    "iso": "an ISO date-time string",
    "tags": "a list of strings",
    "pairs": "a list of [minute, bpm] pairs",
    "exercises": "a list of exercises",
}


class BadBody(Exception):
    """A request body the server cannot read; its text goes back with HTTP 400."""


def parse_iso(text):
    try:
        return datetime.fromisoformat(text)
    except ValueError:
        return None


def is_int(v):
    return isinstance(v, int) and not isinstance(v, bool)


def fits(value, kind):
    if kind == "int":
        return is_int(value)
    if kind == "num":
        return is_int(value) or isinstance(value, float)
    if kind == "str":
        return isinstance(value, str)
    if kind == "iso":
        return isinstance(value, str) and parse_iso(value) is not None
    if kind == "tags":
        return isinstance(value, list) and all(isinstance(t, str) for t in value)
    if kind == "pairs":
        return isinstance(value, list) and all(
            isinstance(p, list) and len(p) == 2 and all(is_int(x) for x in p) for p in value)
    if kind == "exercises":
        return isinstance(value, list)
    return False


def read_fields(obj, schema, where=""):
    """Checks a decoded JSON object against a schema; returns its fields with defaults filled in."""
    if not isinstance(obj, dict):
        raise BadBody(f"{where or 'body'}: expected a JSON object")
    out = {}
    for key, (kind, default) in schema.items():
        value = obj.get(key)
        if value is None:
            if default is REQUIRED:
                raise BadBody(f"{where}{key}: required")
            out[key] = default
        elif not fits(value, kind):
            raise BadBody(f"{where}{key}: expected {KINDS[kind]}")
        elif kind == "exercises":
            out[key] = [read_fields(e, EXERCISE, f"{key}[{i}].") for i, e in enumerate(value)]
        else:
            out[key] = value
    return out


def sort_key(item):
    return parse_iso(item["started_at"]).astimezone(timezone.utc)


def drop_none(d):
    return {k: v for k, v in d.items() if v is not None}


class Store:
    """Everything posted, in memory; the overview is built from it on every GET."""

    def __init__(self):
        self.lock = threading.Lock()
        self.next_id = 1
        self.workouts = []         # posted WorkoutPostBody, as WorkoutItemDto fields
        self.hc_exercises = {}     # external_id -> WorkoutItemDto fields
        self.journal = {}          # local date "yyyy-MM-dd" -> tags
        self.weights = {}          # local date -> last kg of that day
        self.last_weight = None
        self.checkins = []
        self.strength = []
        self.ingest = None         # latest HealthConnectIngestPayload
        self.ingest_received_at = None

    def new_id(self):
        self.next_id += 1
        return self.next_id - 1

    def add_weight(self, kg):
        self.weights[date.today().isoformat()] = float(kg)
        self.last_weight = float(kg)

    def post_ingest(self, body):
        with self.lock:
            self.ingest = body
            self.ingest_received_at = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
            for ex in body["exercises"]:
                old = self.hc_exercises.get(ex["external_id"])
                self.hc_exercises[ex["external_id"]] = {
                    "id": old["id"] if old else self.new_id(),
                    "started_at": ex["started_at"],
                    "type": ex["type"],
                    "title": ex["title"],
                    "duration_sec": ex["duration_sec"],
                    "avg_hr": ex["avg_hr"],
                    "distance_m": ex["distance_m"],
                }

    def post_journal(self, body):
        with self.lock:
            self.journal[date.today().isoformat()] = list(body["tags"])

    def post_checkin(self, body):
        with self.lock:
            self.checkins.append(body)
            if body["weight_kg"] is not None:
                self.add_weight(body["weight_kg"])

    def post_strength(self, body):
        with self.lock:
            self.strength.append(body)  # feeds only the real server's strain, which is not computed here

    def post_workout(self, body):
        with self.lock:
            self.workouts.append({
                "id": self.new_id(),
                "started_at": body["started_at"],
                "type": body["type"],
                "title": body["title"],
                "duration_sec": body["duration_sec"],
            })

    def post_weight(self, body):
        with self.lock:
            self.add_weight(body["weight_kg"])

    def overview(self):
        with self.lock:
            workouts = sorted(self.workouts + list(self.hc_exercises.values()), key=sort_key, reverse=True)
            journal = [{"entry_date": d, "tags": t} for d, t in sorted(self.journal.items(), reverse=True)]
            series, days = [], sorted(self.weights.items())
            for i, (day, kg) in enumerate(days):
                window = [w for _, w in days[max(0, i - 2):i + 1]]
                series.append({"date": day, "kg": kg, "ma3": round(sum(window) / len(window), 2)})
            weight_energy = drop_none({"currentWeightKg": self.last_weight, "series": series})
            result = {
                "ok": True,
                "workouts": [drop_none(w) for w in workouts],
                "whoop": {"journal": journal},
                "weightEnergy": weight_energy,
                "syncStatus": [],
            }
            hc = self.ingest
            if hc is None:
                return result
            samples = hc["hr_samples"]
            result["latestTelemetry"] = {
                "received_at": self.ingest_received_at,
                "device_name": hc["device_name"],
                "hr_last": samples[-1][1] if samples else None,
                "hr_resting": hc["resting_hr"],
                "steps": hc["steps"],
                "spo2": hc["spo2"],
                "source": "health_connect",
            }
            if hc["steps"] is not None:
                weight_energy["steps"] = hc["steps"]
            if hc["sleep_total_min"] is not None:
                result["whoop"]["sleepCoach"] = {
                    "actualMin": hc["sleep_total_min"],
                    "stages": drop_none({
                        "deepMin": hc["sleep_deep_min"],
                        "remMin": hc["sleep_rem_min"],
                        "lightMin": hc["sleep_light_min"],
                        "awakeMin": hc["sleep_awake_min"],
                    }),
                }
            readings = sum(hc[k] is not None for k in READINGS)
            result["syncStatus"].append({
                "channel": "health_connect",
                "last_sync_at": hc["synced_at"],
                "last_status": "ok",
                "records_count": len(samples) + len(hc["exercises"]) + readings,
                "last_error": None,
            })
            return result


STORE = Store()
POSTS = {  # path -> (body schema, store method)
    "/api/ingest/health-connect": (INGEST, Store.post_ingest),
    "/api/journal": (JOURNAL, Store.post_journal),
    "/api/runcoach/checkin": (CHECKIN, Store.post_checkin),
    "/api/strength": (STRENGTH, Store.post_strength),
    "/api/workouts": (WORKOUT, Store.post_workout),
    "/api/weight": (WEIGHT, Store.post_weight),
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = urlsplit(self.path).path
        if path == "/api/overview":
            self.send_json(STORE.overview())
        else:
            self.send_text(404, f"not found: GET {path}")

    def do_POST(self):
        path = urlsplit(self.path).path
        if path not in POSTS:
            self.send_text(404, f"not found: POST {path}")
            return
        schema, save = POSTS[path]
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            try:
                obj = json.loads(raw.decode("utf-8"))
            except (UnicodeDecodeError, json.JSONDecodeError) as e:
                raise BadBody(f"bad JSON: {e}") from None
            body = read_fields(obj, schema)
        except BadBody as e:
            self.send_text(400, str(e))
            return
        save(STORE, body)
        self.send_json({"ok": True})

    def send_json(self, obj):
        self.send_bytes(200, "application/json", json.dumps(obj, ensure_ascii=False).encode("utf-8"))

    def send_text(self, code, text):
        self.send_bytes(code, "text/plain", text.encode("utf-8"))

    def send_bytes(self, code, mime, data):
        self.send_response(code)
        self.send_header("Content-Type", f"{mime}; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's backend server.")
    parser.add_argument("--port", type=int, default=8798)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on http://127.0.0.1:{server.server_port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
