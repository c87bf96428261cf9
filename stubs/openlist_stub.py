#!/usr/bin/env python3
"""Stand-in for an OpenList server, for tests only: an in-memory folder tree behind the calls that
OpenListClient makes. Every top-level folder counts as one mounted storage.

Usage: python3 stubs/openlist_stub.py PORT USERNAME PASSWORD   (listens on 127.0.0.1)
POST /stub/drop-tokens forgets every issued token, so the next call gets code 401 "token is invalidated".
"""
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT, USERNAME, PASSWORD = int(sys.argv[1]), sys.argv[2], sys.argv[3]
tokens = set()
tree = {}  # name -> subtree (dict)


def find(path):
    node = tree
    for part in filter(None, path.split("/")):
        node = node.get(part)
        if node is None:
            return None
    return node


def entry(name, node):
    return {"name": name, "is_dir": True, "size": 0, "child_count": len(node)}


class Handler(BaseHTTPRequestHandler):
    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        data = b""
        while (size := int(self.rfile.readline().strip(), 16)) > 0:
            data += self.rfile.read(size)
            self.rfile.readline()
        self.rfile.readline()
        return data

    def do_POST(self):
        body = json.loads(self.read_body() or b"{}")
        route = self.path.split("?")[0]
        if route == "/stub/drop-tokens":
            tokens.clear()
            return self.reply(200, "success")
        if route == "/api/auth/login":
            if body.get("username") == USERNAME and body.get("password") == PASSWORD:
                token = uuid.uuid4().hex
                tokens.add(token)
                return self.reply(200, "success", {"token": token})
            return self.reply(400, "password is incorrect")
        if self.headers.get("Authorization") not in tokens:
            return self.reply(401, "token is invalidated")
        handler = ROUTES.get(route)
        if handler is None:
            return self.reply(404, "not found")
        handler(self, body)

    def list(self, body):
        node = find(body.get("path", "/"))
        if node is None:
            return self.reply(500, "object not found")
        page, per_page = int(body.get("page") or 1), int(body.get("per_page") or 0)
        items = [entry(name, child) for name, child in sorted(node.items())]
        shown = items[(page - 1) * per_page:page * per_page] if per_page > 0 else items
        self.reply(200, "success", {"content": shown, "total": len(items)})

    def get(self, body):
        path = body.get("path", "/")
        node = find(path)
        if node is None:
            return self.reply(500, "object not found")
        self.reply(200, "success", entry(path.rstrip("/").rsplit("/", 1)[-1], node))

    def mkdir(self, body):
        node = tree
        for part in filter(None, body.get("path", "").split("/")):
            node = node.setdefault(part, {})
        self.reply(200, "success")

    def remove(self, body):
        node = find(body.get("dir", "/"))
        if node is None:
            return self.reply(500, "object not found")
        for name in body.get("names") or []:
            node.pop(name, None)
        self.reply(200, "success")

    def storages(self, body):
        self.reply(200, "success", [{"id": i + 1, "mount_path": "/" + name, "driver": "Local", "status": "work"}
                                    for i, name in enumerate(sorted(tree))])

    def reply(self, code, message, data=None):
        out = json.dumps({"code": code, "message": message, "data": data}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, *args):
        pass


ROUTES = {"/api/fs/list": Handler.list, "/api/fs/get": Handler.get, "/api/fs/mkdir": Handler.mkdir,
          "/api/fs/remove": Handler.remove, "/api/admin/storage/list": Handler.storages}

if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
