#!/usr/bin/env python3
"""Stand-in for an OpenList server, for tests only: serves the files and folders under a local folder ROOT
behind the calls that OpenListClient makes, as an OpenList local storage does. Every top-level folder of ROOT
counts as one mounted storage.

Usage: python3 stubs/openlist_stub.py PORT USERNAME PASSWORD ROOT   (listens on 127.0.0.1)
POST /stub/drop-tokens forgets every issued token, so the next call gets code 401 "token is invalidated".
"""
import json
import os
import shutil
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT, USERNAME, PASSWORD, ROOT = int(sys.argv[1]), sys.argv[2], sys.argv[3], sys.argv[4]
tokens = set()


def local(path):
    return os.path.join(ROOT, *filter(None, path.split("/")))


def entry(name, file):
    if not os.path.isdir(file):
        return {"name": name, "is_dir": False, "size": os.path.getsize(file)}
    return {"name": name, "is_dir": True, "size": 0, "child_count": len(os.listdir(file))}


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
        folder = local(body.get("path", "/"))
        if not os.path.isdir(folder):
            return self.reply(500, "object not found")
        page, per_page = int(body.get("page") or 1), int(body.get("per_page") or 0)
        items = [entry(name, os.path.join(folder, name)) for name in sorted(os.listdir(folder))]
        shown = items[(page - 1) * per_page:page * per_page] if per_page > 0 else items
        self.reply(200, "success", {"content": shown, "total": len(items)})

    def get(self, body):
        path = body.get("path", "/")
        file = local(path)
        if not os.path.exists(file):
            return self.reply(500, "object not found")
        self.reply(200, "success", entry(path.rstrip("/").rsplit("/", 1)[-1], file))

    def mkdir(self, body):
        os.makedirs(local(body.get("path", "")), exist_ok=True)
        self.reply(200, "success")

    def remove(self, body):
        folder = local(body.get("dir", "/"))
        if not os.path.isdir(folder):
            return self.reply(500, "object not found")
        for name in body.get("names") or []:
            file = os.path.join(folder, name)
            if os.path.isdir(file):
                shutil.rmtree(file)
            elif os.path.exists(file):
                os.remove(file)
        self.reply(200, "success")

    def storages(self, body):
        top = sorted(name for name in os.listdir(ROOT) if os.path.isdir(os.path.join(ROOT, name)))
        self.reply(200, "success", [{"id": i + 1, "mount_path": "/" + name, "driver": "Local", "status": "work"}
                                    for i, name in enumerate(top)])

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
