/*
 * Stand-in for the PrimaryProtocol messages of the maker's plugin controller library, which no
 * registry serves: the two protocol-buffer messages that the director and active transporters
 * exchange over the active direct connect socket, each written as a varint length and the message.
 * Both are proto2 messages, written here by hand on the served protobuf-java runtime:
 *
 *   message Request { required string id = 1; required int32 command = 2; optional string details = 3; }
 *   message Status  { required string id = 1; required State state = 2; optional string responseDetails = 3;
 *                     enum State { IN_PROGRESS = 1; ACCEPTED = 2; CANCELLED = 3; FAILED = 4; } }
 *
 * A Request read as a Status misses its state (the command numbers are no state numbers), so a
 * reader can try Status first and fall back to Request, as the emulated transporter does.
 */
package com.nakivo.nbr.controller.remote.protocol;

import java.io.IOException;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

public final class PrimaryProtocol {

	private PrimaryProtocol() {
	}

	private static final int ID = 1;
	private static final int SECOND = 2;
	private static final int DETAILS = 3;

	private static int stringSize(int field, ByteString value) {
		return value == null ? 0 : CodedOutputStream.computeBytesSize(field, value);
	}

	/**
	 * Request keeps the identity equals and hashCode of Object, unlike protoc-generated messages,
	 * which compare their field values, so two Requests parsed from the same bytes are not equal
	 * here.
	 */
	public static final class Request extends AbstractMessageLite<Request, Request.Builder> {

		private static final Request DEFAULT_INSTANCE = new Request(null, null, null);
		private static final Parser<Request> PARSER = new AbstractParser<Request>() {
			@Override
			public Request parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
				try {
					return newBuilder().mergeFrom(input, registry).buildPartial();
				} catch (InvalidProtocolBufferException e) {
					throw e;
				} catch (IOException e) {
					throw new InvalidProtocolBufferException(e);
				}
			}
		};

		private final ByteString id;
		private final Integer command;
		private final ByteString details;

		private Request(ByteString id, Integer command, ByteString details) {
			this.id = id;
			this.command = command;
			this.details = details;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public String getId() {
			return id == null ? "" : id.toStringUtf8();
		}

		public int getCommand() {
			return command == null ? 0 : command;
		}

		public String getDetails() {
			return details == null ? "" : details.toStringUtf8();
		}

		@Override
		public void writeTo(CodedOutputStream output) throws IOException {
			if (id != null) {
				output.writeBytes(ID, id);
			}
			if (command != null) {
				output.writeInt32(SECOND, command);
			}
			if (details != null) {
				output.writeBytes(DETAILS, details);
			}
		}

		@Override
		public int getSerializedSize() {
			return stringSize(ID, id) + (command == null ? 0 : CodedOutputStream.computeInt32Size(SECOND, command))
					+ stringSize(DETAILS, details);
		}

		@Override
		public Parser<Request> getParserForType() {
			return PARSER;
		}

		@Override
		public Builder newBuilderForType() {
			return newBuilder();
		}

		@Override
		public Builder toBuilder() {
			return newBuilder().internalMergeFrom(this);
		}

		@Override
		public Request getDefaultInstanceForType() {
			return DEFAULT_INSTANCE;
		}

		@Override
		public boolean isInitialized() {
			return id != null && command != null;
		}

		@Override
		public String toString() {
			return "Request{id=" + getId() + ", command=" + getCommand() + (details != null ? ", details=" + getDetails() : "") + "}";
		}

		public static final class Builder extends AbstractMessageLite.Builder<Request, Builder> {

			private ByteString id;
			private Integer command;
			private ByteString details;

			private Builder() {
			}

			public Builder setId(String value) {
				this.id = ByteString.copyFromUtf8(value);
				return this;
			}

			public Builder setCommand(int value) {
				this.command = value;
				return this;
			}

			public Builder setDetails(String value) {
				this.details = ByteString.copyFromUtf8(value);
				return this;
			}

			@Override
			public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
				while (true) {
					int tag = input.readTag();
					switch (tag) {
						case 0:
							return this;
						case (ID << 3) | WireFormat.WIRETYPE_LENGTH_DELIMITED:
							id = input.readBytes();
							break;
						case (SECOND << 3) | WireFormat.WIRETYPE_VARINT:
							command = input.readInt32();
							break;
						case (DETAILS << 3) | WireFormat.WIRETYPE_LENGTH_DELIMITED:
							details = input.readBytes();
							break;
						default:
							if (!input.skipField(tag)) {
								return this;
							}
					}
				}
			}

			@Override
			protected Builder internalMergeFrom(Request message) {
				if (message.id != null) {
					id = message.id;
				}
				if (message.command != null) {
					command = message.command;
				}
				if (message.details != null) {
					details = message.details;
				}
				return this;
			}

			@Override
			public Builder clone() {
				Builder copy = new Builder();
				copy.id = id;
				copy.command = command;
				copy.details = details;
				return copy;
			}

			@Override
			public Builder clear() {
				id = null;
				command = null;
				details = null;
				return this;
			}

			@Override
			public Request build() {
				Request result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			@Override
			public Request buildPartial() {
				return new Request(id, command, details);
			}

			@Override
			public Request getDefaultInstanceForType() {
				return DEFAULT_INSTANCE;
			}

			@Override
			public boolean isInitialized() {
				return id != null && command != null;
			}
		}
	}

	/**
	 * Status keeps the identity equals and hashCode of Object, unlike protoc-generated messages,
	 * which compare their field values, so two Status messages with the same id and state are not
	 * equal here.
	 */
	public static final class Status extends AbstractMessageLite<Status, Status.Builder> {

		public enum State {
			IN_PROGRESS(1),
			ACCEPTED(2),
			CANCELLED(3),
			FAILED(4);

			private final int number;

			State(int number) {
				this.number = number;
			}

			public int getNumber() {
				return number;
			}

			/** The state of a number; null for a number that names no state. */
			public static State forNumber(int number) {
				for (State state : values()) {
					if (state.number == number) {
						return state;
					}
				}
				return null;
			}
		}

		private static final Status DEFAULT_INSTANCE = new Status(null, null, null);
		private static final Parser<Status> PARSER = new AbstractParser<Status>() {
			@Override
			public Status parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
				try {
					return newBuilder().mergeFrom(input, registry).buildPartial();
				} catch (InvalidProtocolBufferException e) {
					throw e;
				} catch (IOException e) {
					throw new InvalidProtocolBufferException(e);
				}
			}
		};

		private final ByteString id;
		private final State state;
		private final ByteString responseDetails;

		private Status(ByteString id, State state, ByteString responseDetails) {
			this.id = id;
			this.state = state;
			this.responseDetails = responseDetails;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public String getId() {
			return id == null ? "" : id.toStringUtf8();
		}

		public State getState() {
			return state == null ? State.IN_PROGRESS : state;
		}

		public String getResponseDetails() {
			return responseDetails == null ? "" : responseDetails.toStringUtf8();
		}

		@Override
		public void writeTo(CodedOutputStream output) throws IOException {
			if (id != null) {
				output.writeBytes(ID, id);
			}
			if (state != null) {
				output.writeEnum(SECOND, state.getNumber());
			}
			if (responseDetails != null) {
				output.writeBytes(DETAILS, responseDetails);
			}
		}

		@Override
		public int getSerializedSize() {
			return stringSize(ID, id) + (state == null ? 0 : CodedOutputStream.computeEnumSize(SECOND, state.getNumber()))
					+ stringSize(DETAILS, responseDetails);
		}

		@Override
		public Parser<Status> getParserForType() {
			return PARSER;
		}

		@Override
		public Builder newBuilderForType() {
			return newBuilder();
		}

		@Override
		public Builder toBuilder() {
			return newBuilder().internalMergeFrom(this);
		}

		@Override
		public Status getDefaultInstanceForType() {
			return DEFAULT_INSTANCE;
		}

		@Override
		public boolean isInitialized() {
			return id != null && state != null;
		}

		@Override
		public String toString() {
			return "Status{id=" + getId() + ", state=" + state + "}";
		}

		public static final class Builder extends AbstractMessageLite.Builder<Status, Builder> {

			private ByteString id;
			private State state;
			private ByteString responseDetails;

			private Builder() {
			}

			public Builder setId(String value) {
				this.id = ByteString.copyFromUtf8(value);
				return this;
			}

			public Builder setState(State value) {
				this.state = value;
				return this;
			}

			public Builder setResponseDetails(String value) {
				this.responseDetails = ByteString.copyFromUtf8(value);
				return this;
			}

			public Builder setResponseDetailsBytes(ByteString value) {
				this.responseDetails = value;
				return this;
			}

			@Override
			public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
				while (true) {
					int tag = input.readTag();
					switch (tag) {
						case 0:
							return this;
						case (ID << 3) | WireFormat.WIRETYPE_LENGTH_DELIMITED:
							id = input.readBytes();
							break;
						case (SECOND << 3) | WireFormat.WIRETYPE_VARINT: {
							// A number that names no state is skipped, as proto2 does with unknown enum values.
							State read = State.forNumber(input.readEnum());
							if (read != null) {
								state = read;
							}
							break;
						}
						case (DETAILS << 3) | WireFormat.WIRETYPE_LENGTH_DELIMITED:
							responseDetails = input.readBytes();
							break;
						default:
							if (!input.skipField(tag)) {
								return this;
							}
					}
				}
			}

			@Override
			protected Builder internalMergeFrom(Status message) {
				if (message.id != null) {
					id = message.id;
				}
				if (message.state != null) {
					state = message.state;
				}
				if (message.responseDetails != null) {
					responseDetails = message.responseDetails;
				}
				return this;
			}

			@Override
			public Builder clone() {
				Builder copy = new Builder();
				copy.id = id;
				copy.state = state;
				copy.responseDetails = responseDetails;
				return copy;
			}

			@Override
			public Builder clear() {
				id = null;
				state = null;
				responseDetails = null;
				return this;
			}

			@Override
			public Status build() {
				Status result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			@Override
			public Status buildPartial() {
				return new Status(id, state, responseDetails);
			}

			@Override
			public Status getDefaultInstanceForType() {
				return DEFAULT_INSTANCE;
			}

			@Override
			public boolean isInitialized() {
				return id != null && state != null;
			}
		}
	}
}
