#!/usr/bin/env python3
# Stand-in for the app's API server, which cannot be had here. It keeps the accounts
# (address -> password) in a JSON file. Usage: python3 stubs/api.py ACCOUNTS_FILE [PORT]
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

ACCOUNTS = sys.argv[1]
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8080


def actualizar_contrasena(form):
    correo, contrasena = form.get('correo', [''])[0], form.get('contrasena', [''])[0]
    if not correo or not contrasena:
        return {'success': 'false', 'message': 'Faltan el correo o la contraseña'}
    with open(ACCOUNTS, encoding='utf-8') as f:
        accounts = json.load(f)
    if correo not in accounts:
        return {'success': 'false', 'message': 'El correo no está registrado'}
    accounts[correo] = contrasena
    with open(ACCOUNTS, 'w', encoding='utf-8') as f:
        json.dump(accounts, f, indent=2)
    return {'success': 'true', 'message': 'Contraseña actualizada'}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != '/actualizar_contrasena':
            return self.send_error(404)
        form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode())
        body = json.dumps(actualizar_contrasena(form)).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.end_headers()
        self.wfile.write(body)


server = HTTPServer(('127.0.0.1', PORT), Handler)
print('Listening on port', PORT, flush=True)
server.serve_forever()
