/*
 * Routes one request to a handler by the name that RouteNameReader.read takes from it, and returns
 * an encoded reply. Each branch runs the same steps in order. It dispatches a marker object to the
 * dispatcher, then decodes the payload with codec, either from Base64Decoder.decode(request.data)
 * or from RequestDataReader.read(request, -1, codec). Next it either calls a handler from
 * ServiceRegistry or builds the reply itself. Finally it encodes the reply and writes it into a
 * new ByteArrayResponseSink, whose result() becomes the return value. A failure while writing
 * closes the sink before the exception propagates, and an unmatched name throws
 * IllegalStateException.
 */
package unnamed

/**
 * The three dependencies are only read. codec both decodes each payload and encodes each reply,
 * and services supplies the handler for every route that has one.
 */
class RequestRouter(
        private val dispatcher: ServiceDispatcher,
        private val codec: ProtoCodec,
        private val services: ServiceRegistry,
) {
    /**
     * Returns what sink.result() yields for the matched branch, or throws. Only an exact string
     * match on the route name selects a branch.
     */
    suspend fun invoke(session: RouterSession, request: ResponseSink): Any? =
        when (val route = RouteNameReader.read(request)) {
            "testing.exception" -> {
                // Dispatch runs before decoding, so the dispatcher sees this route even when the
                // payload then fails to decode.
                dispatcher.dispatch(TestingExceptionRequest)
                // The decoded value is dropped, but decoding still runs. A malformed payload
                // therefore throws its own decoding exception here rather than the simulated one.
                codec.decode(CheckLatencyInput.serializer(), Base64Decoder.decode(request.data))
                // This route always fails so that callers can test their error handling.
                throw IllegalStateException("Simulated")
            }

            "init.waitAuth" -> {
                dispatcher.dispatch(WaitAuthRequest)
                val input = codec.decode(WaitAuthInput.serializer(), Base64Decoder.decode(request.data))
                val service: InitConnectionHandler = services.initConnection
                // The handler call sits outside the try block below. A failure in service.handle
                // therefore propagates before any sink exists, and nothing needs closing.
                val response: WaitAuthResponse = service.handle(input)
                // A new sink is created for each reply, so no sink is shared between calls.
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                // Encoding happens inside this try as the argument to ResponseWriter.write. Any
                // Throwable from encoding, writing or result(), including errors and cancellation
                // exceptions, takes the catch path.
                try {
                    ResponseWriter.write(sink, codec.encode(WaitAuthResponse.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    // The sink is closed only on failure. On success its result is returned, and
                    // this method does not close it.
                    sink.close()
                    throw e
                }
            }

            "sessions.changeAudioDevice" -> {
                dispatcher.dispatch(ChangeAudioDeviceRequest)
                val input = codec.decode(ChangeDeviceInput.serializer(), Base64Decoder.decode(request.data))
                val service: SessionsHandler = services.sessions
                // Same dispatch, decode, handle and encode order as init.waitAuth. Only the input
                // and response types differ, which picks a different SessionsHandler overload.
                val response: ChangeDeviceResponse = service.handle(input)
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(ChangeDeviceResponse.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "sessions.updateIsEnabled" -> {
                dispatcher.dispatch(UpdateIsEnabledRequest)
                val input = codec.decode(UpdateIsEnabledInput.serializer(), Base64Decoder.decode(request.data))
                val service: SessionsHandler = services.sessions
                val response: UpdateIsEnabledResponse = service.handle(input)
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(UpdateIsEnabledResponse.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "testing.getId" -> {
                dispatcher.dispatch(TestingIdRequest)
                // The decoded value is dropped. The call still makes a malformed payload throw
                // before any id is read.
                codec.decode(ExceptionInput.serializer(), Base64Decoder.decode(request.data))
                val service: HttpRpcService = services.testing
                // The reply carries the id source's current id as text. For example, if
                // currentId() returns the number 42, the encoded reply holds "42". No input field
                // affects it.
                val response = ExceptionResult(service.idSource.currentId().toString())
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(ExceptionResult.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "device.isOpenSlPerformanceModeSupported" -> {
                dispatcher.dispatch(OpenSlPerformanceModeRequest)
                codec.decode(OpenSlPerformanceModeInput.serializer(), Base64Decoder.decode(request.data))
                // The reply comes from the no-argument constructor, so it never depends on the
                // payload or on any service.
                val response = OpenSlPerformanceModeResult()
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(OpenSlPerformanceModeResult.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "init.getServerConfig" -> {
                dispatcher.dispatch(ServerConfigRequest)
                val input =
                        codec.decode(ServerConfigInput.serializer(), Base64Decoder.decode(request.data))
                val service: InitConnectionHandler = services.initConnection
                // Same pattern as init.waitAuth on the same InitConnectionHandler; the
                // ServerConfigInput type selects the overload that returns ServerConfigResponse.
                val response: ServerConfigResponse = service.handle(input)
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(ServerConfigResponse.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "sessions.updateName" -> {
                dispatcher.dispatch(UpdateNameRequest)
                val input = codec.decode(UpdateNameInput.serializer(), Base64Decoder.decode(request.data))
                val service: SessionsHandler = services.sessions
                // The owner passed is always SessionOwner.DEFAULT, not one taken from the request.
                val response: UpdateNameResponse = service.handle(SessionOwner.DEFAULT, input)
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(UpdateNameResponse.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "testing.request" -> {
                dispatcher.dispatch(TestingRequest)
                val input: CancellationInput = codec.decode(CancellationInput.serializer(), Base64Decoder.decode(request.data))
                // The reply echoes input.payload, so a caller can compare what it sent with what
                // comes back.
                val response = CancellationResult(input.payload)
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(CancellationResult.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "sender.createSenderSession" -> {
                dispatcher.dispatch(CreateSenderSessionRequest)
                val input = codec.decode(
                    CreateSenderSessionInput.serializer(),
                    Base64Decoder.decode(request.data)
                )
                // The sender handler is the only service consulted, and its reply is encoded
                // without change.
                val service: SenderSessionHandler = services.sender
                val response: CreateSenderSessionResponse = service.handle(input)
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(CreateSenderSessionResponse.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "health.checkLatency" -> {
                dispatcher.dispatch(CheckLatencyRequest)
                codec.decode(LatencyInput.serializer(), Base64Decoder.decode(request.data))
                // The timestamp is read after dispatch and decoding. It marks when this branch
                // ran, not when the request arrived.
                val response = LatencyResult(TimeValue(Clock.now()))
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(LatencyResult.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "device.changeOsVolume" -> {
                dispatcher.dispatch(ChangeOsVolumeRequest)
                // This route and the other RequestDataReader branches read the payload through
                // that reader with -1 and the codec, instead of Base64-decoding request.data
                // directly.
                val input = codec.decode(OsVolumeInput.serializer(), RequestDataReader.read(request, -1, codec))
                // Only the volume level is taken from the input and handed to the device service.
                // Nothing that call might return is used.
                val level: Int = input.volume.level
                services.device.changeOsVolume(level)
                // OsVolumeResponse is used as a value itself, so every successful call encodes the
                // same reply whatever level was set.
                val response: OsVolumeResponse = OsVolumeResponse
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(OsVolumeResponse.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "device.sendMediaKey" -> {
                dispatcher.dispatch(SendMediaKeyRequest)
                val input: MediaKeyInput = codec.decode(MediaKeyInput.serializer(), RequestDataReader.read(request, -1, codec))
                val service: DeviceLatencyService = services.device
                // The device service builds the reply from the whole MediaKeyInput, unlike
                // changeOsVolume, which passes only a level.
                val response: MediaKeyResponse = service.handle(input)
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(MediaKeyResponse.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "sender.sendAudio" -> {
                dispatcher.dispatch(SendAudioRequest)
                val input = codec.decode(SendAudioInput.serializer(), RequestDataReader.read(request, -1, codec))
                val service: SenderSessionHandler = services.sender
                // Decoded through RequestDataReader like the other device routes, then handed
                // whole to the sender handler.
                val response: SendAudioResponse = service.handle(input)
                val sink: ByteArrayResponseSink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(SendAudioResponse.serializer(), response))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "sessions.stop" -> {
                dispatcher.dispatch(StopSessionRequest)
                val input = codec.decode(StopSessionInput.serializer(), Base64Decoder.decode(request.data))
                // The result type is inferred from the overload that takes StopSessionInput. It
                // must fit StopSessionResponse's serializer on the encode below for this to
                // compile.
                val result = services.sessions.handle(input)
                val sink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(StopSessionResponse.serializer(), result))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "sessions.generateSessionId" -> {
                dispatcher.dispatch(GenerateSessionIdRequest)
                val input = codec.decode(SessionIdInput.serializer(), Base64Decoder.decode(request.data))
                // As with updateName, the owner is always SessionOwner.DEFAULT.
                val result = services.sessions.handle(SessionOwner.DEFAULT, input)
                val sink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(SessionIdResponse.serializer(), result))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "receiver.createReceiverSession" -> {
                dispatcher.dispatch(CreateReceiverSessionRequest)
                val input = codec.decode(ReceiverSessionInput.serializer(), RequestDataReader.read(request, -1, codec))
                // The receiver service's reply is encoded as ReceiverSessionResponse with no
                // change here.
                val result = services.receiver.handle(input)
                val sink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(ReceiverSessionResponse.serializer(), result))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            "sessions.awaitCancellation" -> {
                dispatcher.dispatch(AwaitCancellationRequest)
                // AuthRequest is the type decoded for this route, and that type selects which
                // sessions handler overload runs. AuthResponse is then the type encoded.
                val input = codec.decode(AuthRequest.serializer(), RequestDataReader.read(request, -1, codec))
                val result = services.sessions.handle(input)
                val sink = ByteArrayResponseSink()
                try {
                    ResponseWriter.write(sink, codec.encode(AuthResponse.serializer(), result))
                    sink.result()
                } catch (e: Throwable) {
                    sink.close()
                    throw e
                }
            }

            else -> {
                // Any name not matched above ends here, including ones that differ only in case or
                // spacing. No dispatch has happened on this path, so the dispatcher never sees
                // unknown routes; the message includes the name that was read.
                throw IllegalStateException("Unknown route: $route")
            }
        }
}
