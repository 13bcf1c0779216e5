package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.messaging.MessageService;
import com.ixsadex.apollo.messaging.MessageServiceBuilder;
import com.ixsadex.apollo.messaging.MessagingService;
import com.ixsadex.apollo.messaging.store.MessageStore;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("messaging")
@Path("/messaging")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class MessagingResource extends AbstractResource implements MessagingClientResource {
    private static transient Logger log = LoggerFactory.getLogger(MessagingResource.class);

    private final MessagingService messagingService;
    /**
     * Supplies rateLimit and storeAllMessages, which send reads once per request rather than once
     * per message.
     */
    private final MessageConfiguration msgConfig;
    private final MessageStore msgStore;

    /**
     * Built from the injected mapper and used only by updateService to check a configuration
     * against the schema for its message type.
     */
    private final SchemaValidator schemaValidator;

    @Inject
    public MessagingResource(final MessagingService messagingService, final MessageConfiguration msgConfig, final MessageStore msgStore,
            final ServiceInstanceFactory serviceInstanceFactory, final ObjectMapper mapper) {
        super(serviceInstanceFactory);
        this.messagingService = messagingService;
        this.msgConfig = msgConfig;
        this.msgStore = msgStore;
        this.schemaValidator = new SchemaValidator(mapper);
    }

    @Override
    public ItemStore<MessageServiceConfiguration> getItemStore() {
        return messagingService.getItemStore();
    }

    @Override
    public List<MessageServiceConfiguration> serviceConfigurations() {
        // Callers cannot add or remove entries through the returned list.
        return Collections.unmodifiableList(messagingService.getItemStore().getItems());
    }

    @Override
    public synchronized void addService(final MessageServiceConfiguration config) throws MessageException, RESTError {
        messagingService.addService(config, true);
    }

    @Override
    public synchronized void updateService(final String messageType, final MessageServiceConfiguration config) throws MessageException, RESTError {
        // Both arguments are required; if either is null the request fails at the final else with
        // a MessageException.
        if (config != null && messageType != null) {
            // The schema is looked up by the messageType argument, while the builder below is
            // chosen by the configuration's own service type.
            final ValidationResult validationResult = schemaValidator.validate(config, getMessageServiceSchema(messageType));
            if (validationResult.isValid()) {
                //first make sure we have a builder that recognizes it:
                final MessageServiceBuilder blder = messagingService.getBuilderMap().get(config.getServiceType());
                if (blder != null) {
                    final MessageService service = blder.build(config);
                    if (service != null) {
                        log.info("Updating {} MessageService", messageType);
                        // The service map and the item store are both keyed by messageType, which
                        // is how removeService finds the entries in each of them later.
                        messagingService.putService(messageType, service);
                        messagingService.getItemStore().putItem(messageType, config);
                    } else {
                        throw new MessageException("Unable to create the MessageService for the given configuration");
                    }
                } else {
                    throw new MessageException("Unable to find an appropriate builder for the MessageService of type: " + config.getServiceType());
                }
            } else {
                throw new RESTValidationError(validationResult.getErrors());
            }
        } else {
            throw new MessageException("Configuration and/or type must not be null");
        }
    }

    @Override
    public synchronized void removeService(final String messageType) throws MessageException, RESTError {
        // The service is removed from the map before it is shut down, so a later send cannot pick
        // it up.
        final MessageService service = messagingService.getServicesMap().remove(messageType);
        if (service != null) {
            log.info("Removing {} Message Service", service.getServiceName());
            service.shutdown();
            // A failed delete from the item store is only logged; the runtime service is gone
            // either way.
            final boolean deleted = messagingService.getItemStore().deleteItem(messageType);
            if (!deleted) {
                log.debug("Unable to remove the service from the underlying ItemStore");
            }
        } else {
            // An unknown messageType becomes a 400 response instead of a MessageException.
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "No service is configured for " + messageType + " messageType.  Did you perhaps pass in the 'type' entry instead of 'messageType'?");
        }
    }


    @Override
    public MessageResponse send(final List<Message> toSend) throws MessageException {
        final MessageResponse result = new MessageResponse();
        // The value is in milliseconds, because it goes straight to Thread.sleep. For example,
        // three unscheduled messages with a rateLimit of 200 spend at least 600 ms sleeping in one
        // request.
        final int rateLimit = msgConfig.rateLimit.get();
        final boolean store = msgConfig.storeAllMessages.get();
        // Failures are handled differently on the two paths. A message with no service on the
        // immediate path only sets an error on the result and the loop continues. A scheduling
        // failure throws and abandons the remaining messages.
        for (final Message msg : toSend) {
            //it may make sense to batch up messages as well
            if (msg.getSchedule() == null) {
                sendMessageNow(result, rateLimit, store, msg);
            } else {
                scheduleMessage(msg, result);
            }
        }
        return result;
    }

    protected void sendMessageNow(final MessageResponse result, final int rateLimit, final boolean store, final Message msg) throws MessageException {
        final MessageService service = messagingService.getServicesMap().get(msg.getType());
        if (service != null) {
            // A value of zero or less turns throttling off. rateLimited is set only when the sleep
            // completes without interruption.
            if (rateLimit > 0) {
                try {
                    Thread.sleep(rateLimit);
                    result.setRateLimited(true);
                } catch (InterruptedException ignored) {
                }
            }
            final MessageResponse sent = service.send(msg);
            result.add(sent.getReceipts());
            // The message is saved only after service.send returns, so a send that throws leaves
            // nothing stored.
            if (store) {
                msgStore.save(msg);
            }
        } else {
            // The result carries one error code and one message, so when several messages fail
            // only the last failure's text remains.
            result.setErrorCode(1);
            result.setErrorMessage("No service available to send messages of type " + msg.getType() + " for message id: " + msg.getId());
        }
    }

    @Override
    public List<String> supportedMessageTypes() {
        // These are the types that have builders, which is not the same as the set of configured
        // services in the services map.
        return new ArrayList<String>(messagingService.getBuilderMap().keySet());
    }

    @Override
    public Map<String, Schedule> scheduled() throws MessageException {
        Map<String, Schedule> result = new HashMap<String, Schedule>();
        try {
            // The creator type and id here match the values stamped on each schedule in
            // scheduleMessage, so only schedules created by this resource are returned.
            List<Schedule> schedules = messagingService.getScheduler().getSchedules("messaging", MessagingResource.class.getName());
            for (Schedule schedule : schedules) {
                // The key is the "id" query parameter that scheduleMessage sets. Schedules without
                // it are skipped, and a repeated id overwrites the earlier entry.
                String id = schedule.callParams.queryParams.get("id");
                if (id != null) {
                    result.put(id, schedule);
                }
            }
        } catch (RESTError restError) {
            throw new MessageException("Unable to get schedules", restError);
        }
        return result;
    }

    protected void scheduleMessage(final Message message, final MessageResponse result) throws MessageException {
        if (message != null) {
            // A service must already be configured when the message is scheduled. sendScheduled
            // checks again when the schedule fires.
            if (messagingService.getServicesMap().containsKey(message.getType())) {
                Schedule schedule = message.getSchedule();
                if (schedule != null) {
                    try {
                        log.info("Scheduling msg " + message.getId());
                        if (schedule.callParams == null) {
                            schedule.callParams = new CallParams();
                        }
                        schedule.callParams.method = CallMethod.PUT;
                        schedule.callParams.uri = "service://messaging/send/" + message.getType() + '/' + message.getId();
                        schedule.creatorId = MessagingResource.class.getName();
                        schedule.creatorType = "messaging";
                        // The id is also stored as a query parameter so that scheduled() can key
                        // its results by it.
                        schedule.callParams.queryParams.put("id", message.getId());
                        // The message is saved only after the scheduler accepts the schedule. If
                        // addSchedule throws, nothing is stored and the RESTError is wrapped in a
                        // MessageException.
                        Map<String, Object> schedResult = messagingService.getScheduler().addSchedule(schedule);
                        msgStore.save(message);
                        result.scheduled(message.getId(), schedResult);
                    } catch (RESTError restError) {
                        log.error("Exception", restError);
                        throw new MessageException("Unable to schedule message: " + message.getId(), restError);
                    }

                } else {
                    throw new MessageException("Null or unschedulable message passed in");
                }
            } else {
                throw new MessageException("No MessageService is available to service a message of type " + message.getType() + " Please instantiate the service first.");
            }
        } else {
            throw new MessageException("Invalid message");
        }
    }

    @Override
    public MessageResponse update(final String id, final Message message) throws MessageException {
        final MessageResponse result = new MessageResponse();
        // Only the stored message is rewritten and the existing schedule is left alone. The id
        // argument is only echoed in the response, along with an empty schedule map.
        msgStore.save(message);
        result.scheduled(id, Collections.<String, Object>emptyMap());
        return result;
    }

    @Override
    public MessageResponse sendScheduled(final String messageType, final String id) throws MessageException {
        final MessageResponse result = new MessageResponse();
        final MessageService service = messagingService.getServicesMap().get(messageType);
        if (service != null) {
            // The message is loaded by both id and type, matching the two path segments of the
            // scheduled URI. Unlike the immediate path, no rate limit is applied here and the
            // message is not saved again.
            final Message msg = msgStore.load(id, messageType);
            if (msg != null) {
                final MessageResponse sent = service.send(msg);
                result.add(sent.getReceipts());
            } else {
                throw new MessageException("Unable to load message " + id + " from storage");
            }
        } else {
            throw new MessageException("No service configured for type " + messageType);
        }
        return result;
    }

    @Override
    public MessageResponse deleteScheduledItem(final String id, final String type) throws MessageException {
        MessageResponse result = new MessageResponse();
        // Only the stored message is deleted. The schedule registered with the scheduler is not
        // removed here.
        msgStore.delete(id, type);
        result.removed(id);
        return result;
    }

    @Override
    public ObjectType getMessageServiceSchema(final String type) throws com.ixsadex.apollo.common.error.RESTError {
        return messagingService.getMessageServiceSchema(type);
    }

    @Override
    public Map<String, ObjectType> listMessageServiceSchemas() throws RESTError {
        Map<String, ObjectType> result = new HashMap<String, ObjectType>();
        // Each schema is fetched by the builder's key, but the result is keyed by the message type
        // derived from the builder's configuration class. Two builders that yield the same message
        // type leave only one entry, and which one survives depends on HashMap iteration order.
        for (Map.Entry<String, MessageServiceBuilder> entry : messagingService.getBuilderMap().entrySet()) {
            ObjectType objType = getMessageServiceSchema(entry.getKey());
            String messageType = MessageServiceConfiguration.getMessageTypeInfo(entry.getValue().getConfigClass());
            result.put(messageType, objType);
        }
        return result;
    }

}
