#!/usr/bin/env python3
"""Stand-in for an LLM server (no real one can run here).

Speaks the HTTP that the program's providers use: OpenAI-compatible GET /v1/models and streaming
POST /v1/chat/completions, Anthropic streaming POST /v1/messages, Ollama GET /api/tags. Replies are
computed from the request:
- after a tool result it reports that result ("Tool result: ..."), except after set_chat_title,
  when it goes on with the user's text;
- an instruction after the user's text to call set_chat_title calls it (with the text's first
  words); a reminder listing an open task ("ID: x") sets that task completed with task_set_status;
- "call <tool> {json}" in the user text calls that tool, if the request offers it;
- "think" in the text (or Anthropic thinking enabled) streams thinking first;
- "wait <n>s" in the text waits n seconds (at most 10) before answering;
- "rate limit" in the text answers 429 with Retry-After: 1 the first time that text is sent;
- otherwise it repeats the text ("You said: ...").
A model whose name contains "strict" refuses max_tokens (400) and asks for max_completion_tokens.
Usage: llm_server.py [port] [host] [model-name]
"""
import json, re, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 11434
HOST = sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1"
MODELS = [sys.argv[3]] if len(sys.argv) > 3 else ["stand-in", "stand-in-notools", "stand-in-strict"]
seen_rate_limited = set()
lock = threading.Lock()


def text_of(content):
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return "\n".join(b.get("text", "") for b in content if isinstance(b, dict) and b.get("type") == "text")
    return ""


def plan(user_text, tool_result, tool_result_name, system_after_user, tool_names, thinking):
    """What to answer: (thinking text, reply text, tool call or None, rate-limited?)."""
    if tool_result is not None and tool_result_name != "set_chat_title":
        return None, "Tool result: " + tool_result[:400], None, False
    if tool_result is None and system_after_user:
        # An instruction or reminder from the program after the user's text: follow it.
        task = re.search(r"ID: (\S+)", system_after_user)
        if "set_chat_title" in system_after_user and "set_chat_title" in tool_names:
            return None, None, ("set_chat_title", json.dumps({"title": " ".join(user_text.split()[:4]) or "Chat"})), False
        if task and "task_set_status" in tool_names:
            return None, None, ("task_set_status", json.dumps({"taskId": task.group(1), "status": "completed"})), False
    with lock:
        if "rate limit" in user_text.lower() and user_text not in seen_rate_limited:
            seen_rate_limited.add(user_text)
            return None, None, None, True
    wait = re.search(r"\bwait (\d+)s\b", user_text)
    if wait:
        time.sleep(min(int(wait.group(1)), 10))
    think = ("Thinking about: " + user_text[:200]) if thinking or re.search(r"\bthink", user_text, re.I) else None
    m = re.search(r"\bcall (\S+)", user_text)
    if m and m.group(1) in tool_names:
        start = user_text.find("{", m.end())
        args = user_text[start:user_text.rfind("}") + 1] if start >= 0 else "{}"
        return think, None, (m.group(1), args), False
    return think, "You said: " + user_text, None, False


def chunks(text):
    return re.findall(r"\S+\s*|\s+", text)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, *args):
        pass

    def send_json(self, code, obj, headers=None):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def start_sse(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()

    def event(self, obj, name=None):
        prefix = f"event: {name}\n" if name else ""
        self.wfile.write((prefix + "data: " + (obj if isinstance(obj, str) else json.dumps(obj)) + "\n\n").encode())
        self.wfile.flush()

    def do_GET(self):
        path = self.path.split("?")[0].rstrip("/")
        if path.endswith("/models"):
            self.send_json(200, {"object": "list", "data": [{"id": m, "object": "model"} for m in MODELS]})
        elif path.endswith("/api/tags"):
            self.send_json(200, {"models": [{"name": m, "capabilities": ["completion"] + ([] if "notools" in m else ["tools"])} for m in MODELS]})
        else:
            self.send_json(404, {"error": {"message": "not found: " + path}})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        path = self.path.split("?")[0].rstrip("/")
        if path.endswith("/chat/completions"):
            self.openai(body)
        elif path.endswith("/messages"):
            self.anthropic(body)
        else:
            self.send_json(404, {"error": {"message": "not found: " + path}})

    def rate_limited(self):
        self.send_json(429, {"error": {"message": "Rate limit reached"}}, {"Retry-After": "1"})

    def openai(self, body):
        model = body.get("model", "")
        if "strict" in model and "max_tokens" in body:
            return self.send_json(400, {"error": {"message": "Unsupported parameter: 'max_tokens' is not supported with this model. Use 'max_completion_tokens' instead."}})
        messages = body.get("messages", [])
        last = messages[-1] if messages else {"role": "user", "content": ""}
        user_index = max([i for i, m in enumerate(messages) if m.get("role") == "user"], default=-1)
        user_text = text_of(messages[user_index].get("content")) if user_index >= 0 else ""
        system_after = text_of(last.get("content")) if last.get("role") == "system" and len(messages) - 1 > user_index else ""
        tool_result = text_of(last.get("content")) if last.get("role") == "tool" else None
        tools = [t["function"]["name"] for t in body.get("tools", [])]
        think, reply, call, limited = plan(user_text, tool_result, last.get("name"), system_after, tools, False)
        if limited:
            return self.rate_limited()
        self.start_sse()
        base = {"id": "chatcmpl-stand-in", "object": "chat.completion.chunk", "model": model}
        def delta(d, finish=None):
            self.event(dict(base, choices=[{"index": 0, "delta": d, "finish_reason": finish}]))
        for part in chunks(think or ""):
            delta({"reasoning_content": part})
        for part in chunks(reply or ""):
            delta({"content": part})
        if call:
            delta({"tool_calls": [{"index": 0, "id": "call_1", "type": "function", "function": {"name": call[0], "arguments": ""}}]})
            delta({"tool_calls": [{"index": 0, "function": {"arguments": call[1]}}]})
        delta({}, "tool_calls" if call else "stop")
        prompt = len(json.dumps(messages)) // 4
        self.event(dict(base, choices=[], usage={"prompt_tokens": prompt, "completion_tokens": len(reply or "") // 4 + 1}))
        self.event("[DONE]")

    def anthropic(self, body):
        messages = body.get("messages", [])
        blocks = lambda m: m.get("content") if isinstance(m.get("content"), list) else [{"type": "text", "text": m.get("content") or ""}]
        last = blocks(messages[-1]) if messages else []
        results = [b for b in last if b.get("type") == "tool_result"]
        tool_result = text_of(results[-1].get("content")) if results else None
        names = {b.get("id"): b.get("name") for m in messages for b in blocks(m) if b.get("type") == "tool_use"}
        texts = [b.get("text", "") for m in messages if m.get("role") == "user" for b in blocks(m) if b.get("type") == "text"]
        user_texts = [t for t in texts if not t.startswith("<system-reminder>")]
        reminder = texts[-1] if texts and texts[-1].startswith("<system-reminder>") and not results else ""
        tools = [t["name"] for t in body.get("tools", [])]
        thinking = (body.get("thinking") or {}).get("type") == "enabled"
        think, reply, call, limited = plan(user_texts[-1] if user_texts else "", tool_result,
                                           names.get(results[-1].get("tool_use_id")) if results else None, reminder, tools, thinking)
        if limited:
            return self.rate_limited()
        self.start_sse()
        prompt = len(json.dumps(messages)) // 4
        self.event({"type": "message_start", "message": {"id": "msg_stand_in", "role": "assistant", "model": body.get("model"), "usage": {"input_tokens": prompt, "output_tokens": 1}}}, "message_start")
        index = 0
        for kind, text in (("thinking", think), ("text", reply)):
            if text:
                self.event({"type": "content_block_start", "index": index, "content_block": {"type": kind, kind: ""}}, "content_block_start")
                for part in chunks(text):
                    self.event({"type": "content_block_delta", "index": index, "delta": {"type": kind + "_delta", kind: part}}, "content_block_delta")
                self.event({"type": "content_block_stop", "index": index}, "content_block_stop")
                index += 1
        if call:
            self.event({"type": "content_block_start", "index": index, "content_block": {"type": "tool_use", "id": "toolu_1", "name": call[0], "input": {}}}, "content_block_start")
            self.event({"type": "content_block_delta", "index": index, "delta": {"type": "input_json_delta", "partial_json": call[1]}}, "content_block_delta")
            self.event({"type": "content_block_stop", "index": index}, "content_block_stop")
        self.event({"type": "message_delta", "delta": {"stop_reason": "tool_use" if call else "end_turn"}, "usage": {"output_tokens": len(reply or "") // 4 + 1}}, "message_delta")
        self.event({"type": "message_stop"}, "message_stop")


if __name__ == "__main__":
    ThreadingHTTPServer((HOST, PORT), Handler).serve_forever()
