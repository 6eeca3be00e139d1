"""Stand-in for the app's own web site, which can't be had here: serves only the push API route that
BackgroundService polls. Usage: python3 stubs/push_server.py PORT DATA.json (listens on 127.0.0.1)."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

port, path = int(sys.argv[1]), sys.argv[2]
with open(path) as f:
    data = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path != "/index.php" or query.get("r") != ["api.pushGetMessages"]:
            self.send_error(404)
            return
        user = data["users"].get(query.get("user_id", [""])[0])
        if user is None or query.get("user_token") != [user["token"]]:
            reply = {"code": 1}
        else:
            messages, user["messages"] = user["messages"], []
            reply = {"code": 0, "push_notices_enabled": user["push_notices_enabled"], "delay": data["delay"],
                     "period": data["period"], "cnt_messages": len(messages), "messages": messages}
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", port), Handler).serve_forever()
