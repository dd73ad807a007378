#!/usr/bin/env python3
"""Stand-in for the OSV vulnerability API (api.osv.dev), which can't be reached from here.

Serves POST /v1/query only, answering from a data file that holds a JSON list of advisories in
OSV format. Started as: python3 osv_server.py --port N --data FILE (port 0 picks a free one; the
port is printed on the first line).
"""
import argparse
import json
import re
from functools import cmp_to_key
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def compare(a, b):
    """Compares two versions part by part, numerically where both parts are numbers."""
    pa, pb = re.split(r"[.\-+]", a), re.split(r"[.\-+]", b)
    for x, y in zip(pa, pb):
        if x.isdigit() and y.isdigit():
            x, y = int(x), int(y)
        if x != y:
            return -1 if x < y else 1
    return (len(pa) > len(pb)) - (len(pa) < len(pb))


def in_range(version, events):
    """Walks a range's events in version order: introduced is included, fixed excluded."""
    points = [(e["introduced"], True) for e in events if "introduced" in e]
    points += [(e["fixed"], False) for e in events if "fixed" in e]
    affected = False
    for point, introduced in sorted(points, key=cmp_to_key(lambda p, q: compare(p[0], q[0]))):
        if compare(point, version) > 0:
            break
        affected = introduced
    return affected


def affects(advisory, name, ecosystem, version):
    for entry in advisory.get("affected", []):
        package = entry.get("package", {})
        if package.get("name") != name or package.get("ecosystem") != ecosystem:
            continue
        if version in entry.get("versions", []):
            return True
        if any(in_range(version, r.get("events", [])) for r in entry.get("ranges", [])):
            return True
    return False


def make_handler(advisories):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            if self.path != "/v1/query":
                self.send_error(404)
                return
            try:
                query = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
                package = query["package"]
                name, ecosystem, version = package["name"], package["ecosystem"], query["version"]
            except (ValueError, KeyError, TypeError):
                self.send_error(400, "query needs package.name, package.ecosystem and version")
                return
            vulns = [a for a in advisories if affects(a, name, ecosystem, version)]
            body = json.dumps({"vulns": vulns} if vulns else {}).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, format, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--data", required=True)
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        advisories = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(advisories))
    print(f"OSV stand-in listening on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
